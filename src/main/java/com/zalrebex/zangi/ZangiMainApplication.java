package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;

/**
 * The app's Application class, named in the manifest.
 */
public class ZangiMainApplication extends ZangiApplication {

    /** The analytics trackers the app keeps, one per id. */
    public enum TrackerId {
        APP_TRACKER
    }

    private final java.util.Map<TrackerId, com.google.android.gms.analytics.Tracker> trackers = new java.util.EnumMap<>(TrackerId.class);

    /** The tracker with this id, made on first use and the same one afterwards. */
    public synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerId trackerId) {
        com.google.android.gms.analytics.Tracker tracker = trackers.get(trackerId);
        if (tracker == null) {
            tracker = new com.google.android.gms.analytics.Tracker();
            trackers.put(trackerId, tracker);
        }
        return tracker;
    }

    public static void callFacebookLogout(Activity activity) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    public static void setAppIconBadge(Context context) {
        // TODO(chats)
    }
}
