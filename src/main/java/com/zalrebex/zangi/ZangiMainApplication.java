package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.google.android.gms.analytics.Tracker;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's Application class, named in the manifest.
 */
public class ZangiMainApplication extends ZangiApplication {

    /** The analytics trackers the app keeps, one per id. */
    public enum TrackerId {
        APP_TRACKER
    }

    private final Map<TrackerId, Tracker> trackers = new EnumMap<>(TrackerId.class);

    /** The tracker with this id, made on first use and the same one afterwards. */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        Tracker tracker = trackers.get(trackerId);
        if (tracker == null) {
            tracker = new Tracker();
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
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", ZangiEngine.getInstance().getStorageService().getUnreadCount())
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launch != null ? launch.getComponent().getClassName() : null));
    }
}
