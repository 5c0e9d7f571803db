package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Rings for an incoming call, reached as the engine's getRingtoneService(). The ringtone is the
 * raw resource that the sound service holds.
 */
public class RingtoneService {

    private final SoundService soundService;
    private MediaPlayer player;
    private boolean active;

    public RingtoneService(SoundService soundService) {
        this.soundService = soundService;
    }

    /**
     * Starts ringing, or stops it.
     */
    public synchronized void setActive(boolean active) {
        if (active == this.active) {
            return;
        }
        this.active = active;
        if (active) {
            play();
        } else {
            stopPlaying();
        }
    }

    /**
     * The phone's ringer mode changed: while ringing, the sound follows it.
     */
    public synchronized void onRingerModeChanged() {
        if (active) {
            stopPlaying();
            play();
        }
    }

    /**
     * Plays the ringtone in a loop, unless the phone is set to silent or vibrate.
     */
    private void play() {
        AudioManager audioManager = (AudioManager) ServiceRegistry.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return;
        }
        // MediaPlayer.create returns null for a resource it cannot play.
        player = MediaPlayer.create(ServiceRegistry.getContext(), soundService.getRingtone());
        if (player != null) {
            player.setLooping(true);
            player.start();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public synchronized boolean isActive() {
        return active;
    }
}
