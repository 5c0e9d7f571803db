package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

/**
 * The state of the native core's connection to the server, reached as the engine's
 * getConnectionService().
 */
public class ConnectionService {

    public boolean isConnected() {
        return ZangiWrapper.isConnected() > 0;
    }

    public boolean isRegistered() {
        return RegistrationService.INSTANCE.isConnectionAlive();
    }

    /** Asks the server whether the number is online and when it was last seen. */
    public void requestNumberStatus(String number) {
        if (number != null) {
            ZangiWrapper.requestNumberStatus(number);
        }
    }
}
