package com.zalrebex.zangi.core.signal;

import android.content.Intent;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.phone.CallState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio or video call session. The native core places and receives the calls; the sessions
 * open now are kept here by call id, and the last one opened is the current one.
 */
public class AvSession {

    private static final Map<String, AvSession> sessions = new LinkedHashMap<>();
    private static AvSession currentSession;

    private final String sessionId;
    private final String remoteNumber;
    private final String displayName;
    private final String username;
    private final boolean incoming;
    private final boolean video;
    private boolean connected;
    private final long startTime = System.currentTimeMillis();
    private long connectTime;
    private boolean endedHere;

    private AvSession(String sessionId, String remoteNumber, String displayName, String username,
                      boolean incoming, boolean video) {
        this.sessionId = sessionId;
        this.remoteNumber = remoteNumber;
        this.displayName = displayName == null ? "" : displayName;
        this.username = username;
        this.incoming = incoming;
        this.video = video;
    }

    /**
     * Places a call to the number and makes it the current session.
     */
    public static AvSession makeCall(String number, boolean video) {
        String id = ZangiWrapper.makeCall(number, video);
        AvSession session = new AvSession(id, number, null, null, false, video);
        add(session);
        return session;
    }

    /**
     * Called by the native core when a call comes in: the call becomes the current session and
     * the call screen opens.
     */
    public static void onIncomingCall(String callId, String number, String displayName, String username, boolean video) {
        add(new AvSession(callId, number, displayName, username, true, video));
        ZangiEngine.getInstance().getRingtoneService().setActive(true);
        Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ZangiApplication.getContext().startActivity(intent);
    }

    /**
     * Called by the native core when the state of a call changes (ZangiWrapper.CALL_*): an
     * answered call is connected, any other end removes the session. The call screen is told.
     */
    public static void onCallStateChanged(String callId, int state) {
        AvSession session;
        synchronized (AvSession.class) {
            session = sessions.get(callId);
            if (session == null) {
                return;
            }
            if (state == ZangiWrapper.CALL_ACTIVE) {
                session.connected = true;
                session.connectTime = SystemClock.elapsedRealtime();
                stopRinging(session);
            } else if (state != ZangiWrapper.CALL_RINGING && state != ZangiWrapper.CALL_CALLING) {
                remove(session);
            }
            updateCallState();
        }
        CallingFragmentActivity activity = CallingFragmentActivity.getInstance();
        if (activity != null) {
            activity.onCallStateChanged(session, state);
        }
    }

    private static synchronized void add(AvSession session) {
        sessions.put(session.sessionId, session);
        currentSession = session;
        updateCallState();
        ZangiEngine.getInstance().getCallService().onCallStarted(session);
    }

    private static synchronized void remove(AvSession session) {
        if (sessions.remove(session.sessionId) == null) {
            return;
        }
        stopRinging(session);
        if (currentSession == session) {
            List<AvSession> open = new ArrayList<>(sessions.values());
            currentSession = open.isEmpty() ? null : open.get(open.size() - 1);
        }
        updateCallState();
        ZangiEngine.getInstance().getCallService().onCallEnded(session,
                session.incoming && !session.connected && !session.endedHere);
    }

    private static void stopRinging(AvSession session) {
        if (session.incoming) {
            ZangiEngine.getInstance().getRingtoneService().setActive(false);
        }
    }

    private static void updateCallState() {
        CallState.isActive = currentSession != null;
        CallState.isVideoCall = currentSession != null && currentSession.video;
    }

    public static synchronized boolean hasActiveSession() {
        return !sessions.isEmpty();
    }

    /**
     * True while the current call is answered and not ended.
     */
    public static synchronized boolean isActive() {
        return currentSession != null && currentSession.connected;
    }

    public static synchronized int getCallCount() {
        return sessions.size();
    }

    public static synchronized int getActiveCallCount() {
        int count = 0;
        for (AvSession session : sessions.values()) {
            if (session.connected) {
                count++;
            }
        }
        return count;
    }

    public static synchronized AvSession getCurrentSession() {
        return currentSession;
    }

    public static synchronized AvSession getSessionByNumber(String number) {
        for (AvSession session : sessions.values()) {
            if (session.remoteNumber != null && session.remoteNumber.equals(number)) {
                return session;
            }
        }
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    /**
     * A call that the other side placed by user name rather than by number.
     */
    public boolean isUsernameCall() {
        return username != null && username.length() != 0;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isConnected() {
        return connected;
    }

    /** When the call was placed or came in, in milliseconds since the epoch. */
    public long getStartTime() {
        return startTime;
    }

    /** How long the call was connected, in seconds; 0 for a call never answered. */
    public long getDuration() {
        return connected ? (SystemClock.elapsedRealtime() - connectTime) / 1000 : 0;
    }

    /** When the call was answered, in SystemClock.elapsedRealtime() milliseconds; 0 before. */
    public long getConnectTime() {
        return connectTime;
    }

    /** Answers the incoming call; the native core then reports it active. */
    public void accept() {
        ZangiWrapper.acceptCall(sessionId);
    }

    public void decline(boolean busy) {
        endedHere = true;
        ZangiWrapper.declineCall(sessionId, busy);
        remove(this);
    }

    public void hangUp() {
        endedHere = true;
        ZangiWrapper.hangUpCall(sessionId);
        remove(this);
    }

    public void sendDtmf(String digit) {
        ZangiWrapper.sendDtmf(sessionId, digit);
    }
}
