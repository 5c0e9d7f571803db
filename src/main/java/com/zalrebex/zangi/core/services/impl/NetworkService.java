/*
 * Reports network state by asking ZangiApplication; isOnline gives exactly the isNetworkAvailable
 * answer.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiApplication;

/**
 * The state of the device's network.
 */
public class NetworkService {

    public boolean isNetworkAvailable() {
        return ZangiApplication.isNetworkConnected();
    }

    public boolean isOnline() {
        return isNetworkAvailable();
    }
}
