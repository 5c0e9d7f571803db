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

    /**
     * Shows the number of unread messages on the app's launcher icon (the launchers that take the
     * badge count broadcast).
     */
    public static void setAppIconBadge(Context context) {
        android.content.Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.sendBroadcast(new android.content.Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", ZangiEngine.getInstance().getStorageService().getUnreadCount())
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launch != null ? launch.getComponent().getClassName() : null));
    }
}
