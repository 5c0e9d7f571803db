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

    /** Opens the contact screen on the contact, recent entry or account left in ContactAvatarHelper. */
    public static void startContactInfoACtivity(Activity activity, boolean fromChat) {
        activity.startActivity(new android.content.Intent(activity, com.zalrebex.zangi.screens.ContactInfoActivity.class));
    }

    public static void startAddContactActivity(Activity activity, String number, String name) {
        startAddContactActivity(activity, number, name, false);
    }

    public static void startAddContactActivity(android.content.Context context, String number, String name, boolean flag) {
        java.util.ArrayList<String> numbers = new java.util.ArrayList<>();
        if (number != null) {
            numbers.add(number);
        }
        ContactAvatarHelper.INSTANCE.setCurrentItem(new com.zalrebex.zangi.items.ContactData(name, name, null, numbers, null, null));
        startAddContactActivity(context, flag);
    }

    /** Opens the add-contact screen on the data in ContactAvatarHelper.currentItem. */
    public static void startAddContactActivity(android.content.Context context, boolean flag) {
        ContactAvatarHelper.INSTANCE.setContact(null);
        context.startActivity(new android.content.Intent(context, AddContact.class));
    }
}
