package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.services.impl.RegistrationService;

/**
 * Stand-in for the signalling login of the native core library "zangicore" (its TCP connection to
 * the messaging server and the registration on it; not rebuilt here). It keeps the user it was
 * handed, marks the core connected and answers through the Java callbacks that the native side
 * calls: RegistrationService.onTcpConnected, onRegistrationConnected and onRegistrationFailed.
 */
public class RegistrationWrapper {

    private String username;

    public RegistrationWrapper() {
    }

    /**
     * Opens the connection and registers. The answer comes later, from another thread, as the
     * native core's does; the stand-in server accepts any non-empty user name.
     */
    public boolean connect(String rtmpHost, int port, String uuid, String sipHost, String username, String password,
                           String token, int screenWidth, int screenHeight, boolean showOnlineStatus,
                           boolean sendJoinPush, boolean background) {
        this.username = username;
        register();
        return username != null && !username.isEmpty();
    }

    /** Opens the connection again, on another port, for the user that connect was handed. */
    public void reconnect(int port) {
        register();
    }

    /** Drops the connection; after a full destroy only connect logs in again. */
    public void destroy(boolean destroy) {
        ZangiWrapper.setConnected(false);
        if (destroy) {
            username = null;
        }
    }

    private void register() {
        final String user = username;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegistrationService.INSTANCE.onTcpConnected();
                if (user == null || user.isEmpty()) {
                    ZangiWrapper.setConnected(false);
                    RegistrationService.INSTANCE.onRegistrationFailed();
                } else {
                    ZangiWrapper.setConnected(true);
                    RegistrationService.INSTANCE.onRegistrationConnected();
                }
            }
        }, "RegistrationWrapper").start();
    }
}
