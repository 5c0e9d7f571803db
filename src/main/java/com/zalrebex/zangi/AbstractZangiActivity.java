/*
 * Gives the app's activities their way to the engine singleton and its services, plus static
 * helpers that open the contact screens. Those screens get no intent extras. What they show is
 * handed over through the ContactAvatarHelper singleton, which has to be filled before the screen
 * starts.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.SoundService;
import com.zalrebex.zangi.items.ContactData;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.services.ScreenNavigator;

import java.util.ArrayList;

/**
 * The base of the app's activities: their way to the engine and its services.
 */
public abstract class AbstractZangiActivity extends AppCompatActivity {

    protected ZangiEngine getEngine() {
        // Each call goes back to NotificationEngine's singleton, so every service getter below
        // reaches the same shared engine.
        return NotificationEngine.getInstance();
    }

    protected ConfigurationService getConfigurationService() {
        return getEngine().getConfigurationService();
    }

    protected ScreenNavigator getScreenService() {
        // The cast is needed because getScreenNavigator is declared on NotificationEngine and not
        // on ZangiEngine.
        return ((NotificationEngine) getEngine()).getScreenNavigator();
    }

    protected SoundService getSoundService() {
        return getEngine().getSoundService();
    }

    /** Opens the contact screen on the contact, recent entry or account left in ContactAvatarHelper. */
    public static void startContactInfoActivity(Activity activity, boolean fromChat) {
        // fromChat is not passed on, and the intent carries no extras at all.
        activity.startActivity(new Intent(activity, ContactInfoActivity.class));
    }

    public static void startAddContactActivity(Activity activity, String number, String name) {
        // Defaults the flag to false.
        startAddContactActivity(activity, number, name, false);
    }

    public static void startAddContactActivity(Context context, String number, String name, boolean flag) {
        ArrayList<String> numbers = new ArrayList<>();
        // A null number gives an empty list, not a list holding null, so AddContact leaves its
        // number field blank.
        if (number != null) {
            numbers.add(number);
        }
        // The name is passed as both of the first two ContactData arguments, and this item
        // replaces whatever currentItem held before.
        ContactAvatarHelper.INSTANCE.setCurrentItem(new ContactData(name, name, null, numbers, null, null));
        startAddContactActivity(context, flag);
    }

    /** Opens the add-contact screen on the data in ContactAvatarHelper.currentItem. */
    public static void startAddContactActivity(Context context, boolean flag) {
        // Clearing contact makes AddContact create a new contact instead of editing whichever one
        // was last left here.
        ContactAvatarHelper.INSTANCE.setContact(null);
        context.startActivity(new Intent(context, AddContact.class));
    }
}
