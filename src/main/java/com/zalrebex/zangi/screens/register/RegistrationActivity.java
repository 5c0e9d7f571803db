/*
 * Hosts the registration pages as fragments in the content view. The getting-started pages show
 * until their end is stored, then the number step, then the code step. On a verified code it
 * writes the identity into the configuration, calls the engine's onLogin, and finishes with
 * RESULT_OK and the home-screen request.
 */
package com.zalrebex.zangi.screens.register;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.navigation.ActivityNavigation;

/**
 * The registration flow: the getting-started pages, then the phone number and its verification
 * code.
 */
public class RegistrationActivity extends AbstractZangiActivity implements RegistrationActivityHost {

    public enum RegistrationScreen {
        ENTER_USER_ID
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the page already shown, so a page is chosen
        // only on first creation.
        if (savedInstanceState == null) {
            if (getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false)) {
                gettingStartedEnded();
            } else {
                showScreen(new GettingStartedFragment());
            }
        }
    }

    /**
     * There is no back stack entry here, so back from these pages leaves the activity.
     */
    private void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public void setToolbarVisibility(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, as with a theme that has none, this call does nothing.
        if (actionBar != null) {
            if (visible) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    public void gettingStartedEnded() {
        // Stored so that later launches skip the getting-started pages.
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        showScreen(new EnterNumberFragment());
    }

    /** The server has texted a code to the number (canonical form): the code step. */
    void codeSent(String number) {
        // Added to the back stack so that back returns to the number step, where a new code can be
        // requested.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, EnterCodeFragment.newInstance(number))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The server accepted the code: the identity is stored, RegistrationService signs it in and
     * the launcher is told to show home.
     */
    void registered(String number, String password) {
        // The same canonical number is stored as both the user name and the phone number.
        getConfigurationService().putString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", number, true);
        getConfigurationService().putString("IDENTITY_PHONE_NUMBER.com.bibimessenger.bibi.core.c.b", number, true);
        getConfigurationService().putString("IDENTITY_PASSWORD.com.bibimessenger.bibi.core.c.b", password, true);
        // Only the host of the server URL is kept, without scheme, port or path.
        getConfigurationService().putString("SIP_HOST.com.bibimessenger.bibi.core.c.b",
                Uri.parse(ZangiWrapper.getUrlByType(UrlType.SERVER.ordinal())).getHost(), true);
        getConfigurationService().putBoolean("isPassedAllRegistrationPages", true, true);
        // Called only after every identity value above has been written.
        getEngine().onLogin();
        Intent result = new Intent();
        result.putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", ActivityNavigation.SHOW_HOME_SCREEN);
        setResult(RESULT_OK, result);
        finish();
    }
}
