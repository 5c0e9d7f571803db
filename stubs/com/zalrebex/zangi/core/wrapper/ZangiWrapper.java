package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.signal.AvSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native core library "zangicore" (a whole VoIP and messaging engine, not
 * rebuilt here). It keeps the state that the Java side reads back and lets a run or a test play
 * the other side.
 */
public final class ZangiWrapper {

    /**
     * The system property that holds the base URL of the app's servers. Every URL type points at
     * the one small local server in stubs/ unless the property says otherwise.
     */
    public static final String SERVER_URL_PROPERTY = "zangi.server.url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089/";

    private static String dataDir;
    private static boolean connected;
    private static long lastPacketTime;

    private ZangiWrapper() {
    }

    public static void init(String dir, Object callback) {
        dataDir = dir;
    }

    public static boolean start() {
        return dataDir != null;
    }

    public static void stop() {
        connected = false;
    }

    public static int isConnected() {
        return connected ? 1 : 0;
    }

    public static long getLastPacketTime() {
        return lastPacketTime;
    }

    /** Set by the registration stand-in: a live connection has just heard from the server. */
    static void setConnected(boolean value) {
        connected = value;
        if (value) {
            lastPacketTime = System.currentTimeMillis();
        }
    }

    /**
     * The base URL of the server of the given type, ending in "/". All types share one local
     * server here.
     */
    public static String getUrlByType(int type) {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    // Calls (no audio): each call keeps its number, its state (CALL_*) and the DTMF digits sent on
    // it. receiveCall and remoteCallEvent play the other side through AvSession's callbacks.
    public static final int CALL_RINGING = 0;
    public static final int CALL_CALLING = 1;
    public static final int CALL_ACTIVE = 2;
    public static final int CALL_ENDED = 3;
    public static final int CALL_BUSY = 4;
    public static final int CALL_FAILED = 5;

    private static final Map<String, Integer> callStates = new LinkedHashMap<>();
    private static final Map<String, String> callNumbers = new HashMap<>();
    private static final Map<String, StringBuilder> callDtmf = new HashMap<>();
    private static int lastCallId;

    private static synchronized String newCall(String number, int state) {
        String callId = "call-" + (++lastCallId);
        callStates.put(callId, state);
        callNumbers.put(callId, number);
        callDtmf.put(callId, new StringBuilder());
        return callId;
    }

    /** Places a call; it stays CALL_CALLING until the other side answers or refuses it. */
    public static String makeCall(String number, boolean video) {
        return newCall(number, CALL_CALLING);
    }

    /** Answers a ringing call: it becomes CALL_ACTIVE and the app is told. */
    public static void acceptCall(String callId) {
        remoteCallEvent(callId, CALL_ACTIVE);
    }

    public static synchronized void declineCall(String callId, boolean busy) {
        callStates.put(callId, busy ? CALL_BUSY : CALL_ENDED);
    }

    public static synchronized void hangUpCall(String callId) {
        callStates.put(callId, CALL_ENDED);
    }

    public static synchronized void sendDtmf(String callId, String digit) {
        StringBuilder sent = callDtmf.get(callId);
        if (sent != null) {
            sent.append(digit);
        }
    }

    public static synchronized int getCallState(String callId) {
        Integer state = callStates.get(callId);
        return state == null ? CALL_ENDED : state;
    }

    public static synchronized String getCallNumber(String callId) {
        return callNumbers.get(callId);
    }

    public static synchronized String getSentDtmf(String callId) {
        StringBuilder sent = callDtmf.get(callId);
        return sent == null ? "" : sent.toString();
    }

    /** The other side calls: the call rings and the app is told. Returns the call id. */
    public static String receiveCall(String number, String displayName, String username, boolean video) {
        String callId = newCall(number, CALL_RINGING);
        AvSession.onIncomingCall(callId, number, displayName, username, video);
        return callId;
    }

    /** The other side answers (CALL_ACTIVE), hangs up (CALL_ENDED), is busy or the call fails. */
    public static void remoteCallEvent(String callId, int state) {
        synchronized (ZangiWrapper.class) {
            callStates.put(callId, state);
        }
        AvSession.onCallStateChanged(callId, state);
    }

    // Messages: the core keeps each message handed to it (the texts sent to each chat) and later,
    // on the main thread as its answers come, acknowledges it to the messaging service: sent, then
    // delivered. receiveMessage and receiveImage play the other side.
    private static final Map<String, List<String>> sentMessages = new HashMap<>();

    private static ConversationService messaging() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    public static void sendMessage(final String messageId, String to, String text) {
        synchronized (ZangiWrapper.class) {
            List<String> texts = sentMessages.get(to);
            if (texts == null) {
                texts = new ArrayList<>();
                sentMessages.put(to, texts);
            }
            texts.add(text);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                messaging().onMessageSent(messageId);
                messaging().onMessageDelivered(messageId);
            }
        });
    }

    /** The texts handed to the core for the chat, in order. */
    public static synchronized List<String> getSentMessages(String to) {
        List<String> texts = sentMessages.get(to);
        return texts == null ? new ArrayList<String>() : new ArrayList<>(texts);
    }

    /** Whether the user is typing in the chat; the other side is not shown it here. */
    public static void sendChatState(String to, boolean composing) {
    }

    // Presence: the status (1 online, 0 offline) and last activity (seconds ago) the core has
    // heard for each number; setPresence plays the other side.
    private static final Map<String, long[]> presences = new HashMap<>();

    public static synchronized void setPresence(String number, boolean online, long lastActivity) {
        presences.put(number, new long[]{online ? 1 : 0, lastActivity});
    }

    /** Asks the server for the number's presence; the answer, when there is one, reaches the messaging service. */
    public static void requestNumberStatus(final String number) {
        final long[] presence;
        synchronized (ZangiWrapper.class) {
            presence = presences.get(number);
        }
        if (presence == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                messaging().sendInstantMessage(new InstantMessage(number, (int) presence[0], presence[1]));
            }
        });
    }

    /** The other side sends a text from the chat "from" (its number). */
    public static void receiveMessage(String from, String text) {
        messaging().onMessageReceived(from, text);
    }

    /** The other side sends a picture from the chat "from": the file it put on the server under that name. */
    public static void receiveImage(String from, String fileName) {
        messaging().onImageReceived(from, fileName);
    }

    // Groups: the core keeps each group's members (their numbers) and admins as the app hands them
    // over, and tells the group. receiveGroup plays a member who puts the user in a group.
    private static final Map<String, List<String>> groupMembers = new HashMap<>();
    private static final Map<String, Set<String>> groupAdmins = new HashMap<>();

    public static synchronized void addGroupMembers(String jid, List<String> numbers) {
        List<String> members = groupMembers.get(jid);
        if (members == null) {
            members = new ArrayList<>();
            groupMembers.put(jid, members);
        }
        for (String number : numbers) {
            if (!members.contains(number)) {
                members.add(number);
            }
        }
    }

    public static synchronized void setGroupAdmin(String jid, String number, boolean admin) {
        Set<String> admins = groupAdmins.get(jid);
        if (admins == null) {
            admins = new HashSet<>();
            groupAdmins.put(jid, admins);
        }
        if (admin) {
            admins.add(number);
        } else {
            admins.remove(number);
        }
    }

    /** The group's members, in the order they joined. */
    public static synchronized List<String> getGroupMembers(String jid) {
        List<String> members = groupMembers.get(jid);
        return members == null ? new ArrayList<String>() : new ArrayList<>(members);
    }

    public static synchronized boolean isGroupAdmin(String jid, String number) {
        Set<String> admins = groupAdmins.get(jid);
        return admins != null && admins.contains(number);
    }

    /** The member "sender" writes in the group "jid". */
    public static void receiveGroupMessage(String jid, String sender, String text) {
        messaging().onMessageReceived(jid, sender, text);
    }

    /** Another member puts the user in the group "jid" (starting with "gid") with these members. */
    public static void receiveGroup(String jid, String title, String... numbers) {
        addGroupMembers(jid, Arrays.asList(numbers));
        messaging().onGroupReceived(jid, title, Arrays.asList(numbers));
    }
}
