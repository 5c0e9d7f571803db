package com.zalrebex.zangi;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.core.services.CallService;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.services.ContactRepository;

/**
 * The base of the app's activities: their way to the engine and its services.
 */
public abstract class AbstractZangiActivity extends AppCompatActivity {

    protected ZangiEngine getEngine() {
        return NotificationEngine.getInstance();
    }

    protected CallService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    protected ContactRepository getScreenService() {
        return ((NotificationEngine) getEngine()).getContactRepository();
    }

    protected SoundService getSoundService() {
        return getEngine().getSoundService();
    }

    public static void startContactInfoACtivity(Activity activity, boolean fromChat) {
        // TODO(contact-info)
    }

    public static void startAddContactActivity(Activity activity, String number, String name) {
        // TODO(contact-info)
    }

    public static void startAddContactActivity(android.content.Context context, String number, String name, boolean flag) {
        // TODO(contact-info)
    }

    /** Opens the add-contact screen on the data in ContactAvatarHelper.currentItem. */
    public static void startAddContactActivity(android.content.Context context, boolean flag) {
        // TODO(contact-info)
    }
}
