package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;

import com.facebook.Session;

/**
 * The app's Application class, named in the manifest.
 */
public class ZangiMainApplication extends ZangiApplication {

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
