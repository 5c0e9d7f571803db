package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.screens.ActiveScreen;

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
        com.zalrebex.zangi.ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.bibimessenger.bibi.updateContactListUI"));
    }

    /** A call session opened: the in-call notification shows while it lasts. */
    public void onCallStarted(com.zalrebex.zangi.core.signal.AvSession session) {
        com.zalrebex.zangi.NotificationEngine engine = (com.zalrebex.zangi.NotificationEngine) com.zalrebex.zangi.ZangiEngine.getInstance();
        engine.notify(IN_CALL_NOTIFICATION, com.bibimessenger.bibi.R.drawable.notifications_call_button,
                com.zalrebex.zangi.ZangiApplication.getContext().getString(com.bibimessenger.bibi.R.string.call_in_progress));
    }

    /**
     * A call session ended: it goes into the recent calls. An incoming call that rang out is a
     * missed call: the missed count (the Recent tab's badge) grows and the missed-call
     * notification shows. The in-call notification and the home screen's return-to-call bar go
     * with the last session.
     */
    public void onCallEnded(com.zalrebex.zangi.core.signal.AvSession session, boolean missed) {
        com.zalrebex.zangi.NotificationEngine engine = (com.zalrebex.zangi.NotificationEngine) com.zalrebex.zangi.ZangiEngine.getInstance();
        final com.zalrebex.zangi.screens.HomeActivity home = com.zalrebex.zangi.screens.HomeActivity.getInstance();
        if (home != null) {
            home.runOnUiThread(home::returnToCallSetVisibility);
        }
        String number = session.getRemoteNumber();
        com.zalrebex.zangi.core.model.contact.ZangiContact contact = engine.getContactService().getContactByNumber(number);
        String name = contact != null ? contact.getName() : session.getDisplayName();
        com.zalrebex.zangi.core.model.recent.RecentType type = !session.isIncoming() ? com.zalrebex.zangi.core.model.recent.RecentType.OUTGOING
                : missed ? com.zalrebex.zangi.core.model.recent.RecentType.MISSED : com.zalrebex.zangi.core.model.recent.RecentType.INCOMING;
        engine.getStorageService().addRecentCall(number, name, type, session.getStartTime(), session.getDuration());
        engine.cancelCallNotificationsIfOffline();
        if (missed) {
            int count = engine.getConfigurationService().get(com.zalrebex.zangi.core.helpers.AppConstants.missedCallsLabel, 0) + 1;
            engine.getConfigurationService().put(com.zalrebex.zangi.core.helpers.AppConstants.missedCallsLabel, count);
            com.zalrebex.zangi.ZangiApplication.getContext().sendBroadcast(new android.content.Intent("com.bibimessenger.bibi.ScreenRecent.badge"));
            com.zalrebex.zangi.core.model.recent.RecentCall call = new com.zalrebex.zangi.core.model.recent.RecentCall();
            call.setName(name.length() != 0 ? name : number);
            call.setNumber(number);
            call.setZangiNumber(number.startsWith("+") ? number.substring(1) : number);
            call.setStatus(count == 1 ? "Missed call" : "Missed calls (" + count + ")");
            engine.showMissedCallNotification(com.bibimessenger.bibi.R.drawable.notifications_call_button, call);
        }
    }

    /** NotificationEngine's id of the in-call notification. */
    private static final int IN_CALL_NOTIFICATION = 19833892;

    /**
     * The open call with this number on the other side, or null.
     */
    public com.zalrebex.zangi.core.signal.AvSession getCall(String number) {
        return com.zalrebex.zangi.core.signal.AvSession.getSessionByNumber(number);
    }
}
