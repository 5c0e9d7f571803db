/*
 * Carries one call session's event through a Parcel: the session id as a string, then the event
 * type as its ordinal, with -1 for null. Writing and reading follow the same order after the empty
 * base part.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;

/**
 * A call event for the call screens: what happened, and to which call session.
 */
public class ZangiUIEventArgs extends ZangiEventArgs {

    private final String sessionId;
    private final ZangiUIEventTypes eventType;

    public ZangiUIEventArgs(String sessionId, ZangiUIEventTypes eventType) {
        this.sessionId = sessionId;
        this.eventType = eventType;
    }

    protected ZangiUIEventArgs(Parcel in) {
        super(in);
        // The string must be read before the int, as writeToParcel writes them; swapping the two
        // would read the id's bytes as the ordinal.
        sessionId = in.readString();
        int ordinal = in.readInt();
        // For example, ordinal 3 gives TERMINATED, and -1 gives null. A null sessionId also comes
        // back as null, because Parcel's writeString and readString both handle null.
        eventType = ordinal < 0 ? null : ZangiUIEventTypes.values()[ordinal];
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(sessionId);
        dest.writeInt(eventType == null ? -1 : eventType.ordinal());
    }

    public String getSessionId() {
        return sessionId;
    }

    public ZangiUIEventTypes getEventType() {
        return eventType;
    }
}
