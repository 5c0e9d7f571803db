package com.zalrebex.zangi.core.wrapper;

import android.content.Intent;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.events.RegistrationEvent;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.services.impl.RegistrationService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the signalling login of the native core library "zangicore" (its TCP connection to
 * the messaging server and the registration on it; not rebuilt here). It keeps the user it was
 * handed, marks the core connected and answers through the Java callbacks that the native side
 * calls: RegistrationService.onTcpConnected, onRegistrationConnected and onRegistrationFailed.
 */
public class RegistrationWrapper {

    private String rtmpHost;
    private String username;
    private String password;

    public RegistrationWrapper() {
    }

    /**
     * Opens the connection and registers. The answer comes later, from another thread, as the
     * native core's does: the stand-in server at rtmpHost checks the user name and password.
     */
    public boolean connect(String rtmpHost, int port, String uuid, String sipHost, String username, String password,
                           String token, int screenWidth, int screenHeight, boolean showOnlineStatus,
                           boolean sendJoinPush, boolean background) {
        this.rtmpHost = rtmpHost;
        this.username = username;
        this.password = password;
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

    /**
     * Signs in at the server. Each outcome reaches RegistrationService's callbacks and, as the
     * native core's registration event, the broadcast "com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED":
     * REGISTRATION_OK, REGISTRATION_NOK (refused) or CONNECTION_NOK (no server).
     */
    private void register() {
        final String host = rtmpHost;
        final String user = username;
        final String pass = password;
        new Thread(new Runnable() {
            @Override
            public void run() {
                RegistrationEvent event;
                try {
                    boolean accepted = user != null && !user.isEmpty() && login(host, user, pass);
                    RegistrationService.INSTANCE.onTcpConnected();
                    ZangiWrapper.setConnected(accepted);
                    if (accepted) {
                        RegistrationService.INSTANCE.onRegistrationConnected();
                        event = RegistrationEvent.REGISTRATION_OK;
                    } else {
                        RegistrationService.INSTANCE.onRegistrationFailed();
                        event = RegistrationEvent.REGISTRATION_NOK;
                    }
                } catch (IOException e) {
                    ZangiWrapper.setConnected(false);
                    event = RegistrationEvent.CONNECTION_NOK;
                }
                Intent intent = new Intent("com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED");
                intent.putExtra(ZangiEventArgs.EXTRA_ARGS, new ZangiRegistrationEventArgs(event));
                ZangiApplication.getContext().sendBroadcast(intent);
            }
        }, "RegistrationWrapper").start();
    }

    private static boolean login(String host, String user, String pass) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host + "registration/login").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("number=" + URLEncoder.encode(user, "UTF-8") + "&password="
                        + URLEncoder.encode(pass == null ? "" : pass, "UTF-8")).getBytes("UTF-8"));
            }
            return connection.getResponseCode() == 200;
        } finally {
            connection.disconnect();
        }
    }
}
