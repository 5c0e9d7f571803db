package com.zalrebex.zangi.core.services.impl;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.HomeActivity;

import android.content.Intent;

/**
 * The calls, reached as the engine's getCallService().
 */
public class CallManager {

    private ActiveScreen activeScreen;
    private boolean active;

    public void setActiveScreen(ActiveScreen activeScreen) {
        this.activeScreen = activeScreen;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A contact joined the app (its joined notification is being built): the screens that list
     * contacts show it as one of the app's users from now on.
     */
    public void showContactJoined(String jid, String name) {
        ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.updateContactListUI"));
    }

    /** A call session opened: the in-call notification shows while it lasts. */
    public void onCallStarted(AvSession session) {
        NotificationEngine engine = (NotificationEngine) ZangiEngine.getInstance();
        engine.notify(IN_CALL_NOTIFICATION, R.drawable.notifications_call_button,
                ZangiApplication.getContext().getString(R.string.call_in_progress));
    }

    /**
     * A call session ended: it goes into the recent calls. An incoming call that rang out is a
     * missed call: the missed count (the Recent tab's badge) grows and the missed-call
     * notification shows. The in-call notification and the home screen's return-to-call bar go
     * with the last session.
     */
    public void onCallEnded(AvSession session, boolean missed) {
        NotificationEngine engine = (NotificationEngine) ZangiEngine.getInstance();
        final HomeActivity home = HomeActivity.getInstance();
        if (home != null) {
            home.runOnUiThread(home::returnToCallSetVisibility);
        }
        String number = session.getRemoteNumber();
        ZangiContact contact = engine.getContactService().getContactByNumber(number);
        String name = contact != null ? contact.getName() : session.getDisplayName();
        RecentType type = !session.isIncoming() ? RecentType.OUTGOING
                : missed ? RecentType.MISSED : RecentType.INCOMING;
        engine.getStorageService().addRecentCall(number, name, type, session.getStartTime(), session.getDuration());
        engine.cancelCallNotificationsIfOffline();
        if (missed) {
            int count = engine.getConfigurationService().get(AppConstants.missedCallsLabel, 0) + 1;
            engine.getConfigurationService().put(AppConstants.missedCallsLabel, count);
            ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenRecent.badge"));
            RecentCall call = new RecentCall();
            call.setName(name.length() != 0 ? name : number);
            call.setNumber(number);
            call.setZangiNumber(number.startsWith("+") ? number.substring(1) : number);
            call.setStatus(count == 1 ? "Missed call" : "Missed calls (" + count + ")");
            engine.showMissedCallNotification(R.drawable.notifications_call_button, call);
        }
    }

    /** NotificationEngine's id of the in-call notification. */
    private static final int IN_CALL_NOTIFICATION = 19833892;

    /**
     * The open call with this number on the other side, or null.
     */
    public AvSession getCall(String number) {
        return AvSession.getSessionByNumber(number);
    }
}
