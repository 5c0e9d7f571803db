package com.zalrebex.zangi.screens.register;

/**
 * What the registration pages ask of the activity that hosts them.
 */
public interface RegistrationActivityHost {

    void setTitle(int titleId);

    void setToolbarVisibility(boolean visible);

    void gettingStartedEnded();
}
