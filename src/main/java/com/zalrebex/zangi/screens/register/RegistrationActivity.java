package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.zalrebex.zangi.AbstractZangiActivity;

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
        if (savedInstanceState == null) {
            if (getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false)) {
                gettingStartedEnded();
            } else {
                showScreen(new GettingStartedFragment());
            }
        }
    }

    private void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }

    @Override
    public void setToolbarVisibility(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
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
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        // TODO(registration)
    }
}
