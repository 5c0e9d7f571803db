/*
 * Keeps the raw resource ids of the app's sounds, which are filled through the setters, and passes
 * questions about ringing, along with ringer-mode changes, to the engine's ringtone service.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.signal.AvSession;

/**
 * The sounds the app plays, by raw resource id; reached as the sound service, sound manager,
 * audio service and call sound manager.
 */
public class SoundService {

    private int deleteSound;
    private int messageSound;
    private int ringtone;
    private int inCallRingtone;

    public void setDeleteSound(int resource) {
        deleteSound = resource;
    }

    public void setMessageSound(int resource) {
        messageSound = resource;
    }

    /**
     * This writes the same field as setMessageSound, so whichever of the two is called last wins.
     */
    public void setSmsSound(int resource) {
        messageSound = resource;
    }

    public void setRingtone(int resource) {
        ringtone = resource;
    }

    public void setInCallRingtone(int resource) {
        inCallRingtone = resource;
    }

    public boolean isInCall() {
        return AvSession.isActive();
    }

    public boolean isRinging() {
        return ZangiEngine.getInstance().getRingtoneService().isActive();
    }

    /**
     * RingtoneService reads this each time it starts playing, so a new id takes effect at the next
     * ring.
     */
    public int getRingtone() {
        return ringtone;
    }

    /**
     * This restarts the sound only while a ring is active, and the restart checks the ringer mode
     * again.
     */
    public void onRingerModeChanged() {
        ZangiEngine.getInstance().getRingtoneService().onRingerModeChanged();
    }
}
