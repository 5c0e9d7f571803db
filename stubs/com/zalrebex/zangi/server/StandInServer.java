package com.zalrebex.zangi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's own servers (which cannot be had): one small HTTP server on 127.0.0.1
 * that the app finds through ZangiWrapper.getUrlByType (system property zangi.server.url). It keeps
 * real state in memory.
 *
 * Registration: "registration/code" (number) makes a 4-digit code for the number and prints the
 * SMS text that it would send; "registration/verify" (number, code) refuses a wrong code with 403
 * and otherwise answers the identity's password, the number's profile starting empty (no names, no
 * picture); "registration/login" (number, password), the
 * native core's sign-in, answers 200 or 403; "registration/signout" (number) ends the identity's
 * session; "registration/push" (token, enabled) records whether the token gets pushes;
 * "settings/join-notification" (number, enabled) records whether the number's contacts are told
 * when it joins.
 * Profiles: "profile/get" (number) answers the user's first name, last name and avatar reference, a
 * line each, or 404; "profile/avatar" (number) answers the avatar picture, or 404. putProfile plays
 * a user who sets their profile; "profile/set" (number, first_name, last_name, img) is the user's own
 * profile sent by the app.
 * Message files: "message-files/<name>" keeps the body of a PUT (a file message's file) and answers it to a
 * GET, or 404; putFile plays the other side's upload.
 * Requests are POSTs with form-encoded bodies; answers are plain text.
 * The sticker store, call rates and bucket/key files: StickerStandIn.
 */
public class StandInServer {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Boolean> pushTokens = new HashMap<>();
    private final Map<String, Boolean> joinNotifications = new HashMap<>();
    private final Map<String, String> profiles = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StickerStandIn.register(server);
        server.createContext("/registration/code", exchange -> {
            Map<String, String> form = form(exchange);
            String number = form.get("number");
            if (number == null || number.isEmpty()) {
                answer(exchange, 400, "no number");
                return;
            }
            String code = String.format("%04d", random.nextInt(10000));
            String text = "Your bibi code: " + code;
            synchronized (this) {
                codes.put(number, code);
                texts.put(number, text);
            }
            System.out.println("SMS to " + number + ": " + text);
            answer(exchange, 200, "sent");
        });
        server.createContext("/registration/verify", exchange -> {
            Map<String, String> form = form(exchange);
            String number = form.get("number");
            String password;
            synchronized (this) {
                String code = codes.get(number);
                if (code == null || !code.equals(form.get("code"))) {
                    password = null;
                } else {
                    codes.remove(number);
                    password = UUID.randomUUID().toString();
                    passwords.put(number, password);
                    profiles.putIfAbsent(number, "\n\n");
                }
            }
            if (password == null) {
                answer(exchange, 403, "wrong code");
            } else {
                answer(exchange, 200, password);
            }
        });
        server.createContext("/registration/login", exchange -> {
            Map<String, String> form = form(exchange);
            String password;
            synchronized (this) {
                password = passwords.get(form.get("number"));
            }
            if (password != null && password.equals(form.get("password"))) {
                answer(exchange, 200, "ok");
            } else {
                answer(exchange, 403, "refused");
            }
        });
        server.createContext("/registration/signout", exchange -> {
            Map<String, String> form = form(exchange);
            synchronized (this) {
                passwords.remove(form.get("number"));
            }
            answer(exchange, 200, "ok");
        });
        server.createContext("/registration/push", exchange -> {
            Map<String, String> form = form(exchange);
            synchronized (this) {
                pushTokens.put(form.get("token"), Boolean.parseBoolean(form.get("enabled")));
            }
            answer(exchange, 200, "ok");
        });
        server.createContext("/profile/get", exchange -> {
            String profile;
            String number = form(exchange).get("number");
            synchronized (this) {
                profile = profiles.get(number);
            }
            if (profile == null) {
                answer(exchange, 404, "no profile");
            } else {
                answer(exchange, 200, profile);
            }
        });
        server.createContext("/profile/set", exchange -> {
            Map<String, String> form = form(exchange);
            synchronized (this) {
                profiles.put(form.get("number"), form.get("first_name") + "\n" + form.get("last_name") + "\n" + form.get("img"));
            }
            answer(exchange, 200, "ok");
        });
        server.createContext("/profile/avatar", exchange -> {
            byte[] avatar;
            String number = form(exchange).get("number");
            synchronized (this) {
                avatar = avatars.get(number);
            }
            if (avatar == null) {
                answer(exchange, 404, "no picture");
                return;
            }
            exchange.sendResponseHeaders(200, avatar.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(avatar);
            }
        });
        server.createContext("/message-files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/message-files/".length());
            if ("PUT".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    in.transferTo(body);
                }
                synchronized (this) {
                    files.put(name, body.toByteArray());
                }
                answer(exchange, 200, "ok");
                return;
            }
            byte[] file;
            synchronized (this) {
                file = files.get(name);
            }
            if (file == null) {
                answer(exchange, 404, "no file");
                return;
            }
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
        });
        server.createContext("/settings/join-notification", exchange -> {
            Map<String, String> form = form(exchange);
            synchronized (this) {
                joinNotifications.put(form.get("number"), Boolean.parseBoolean(form.get("enabled")));
            }
            answer(exchange, 200, "ok");
        });
    }

    /** The user with that number sets their names and picture (null: none). */
    public synchronized void putProfile(String number, String firstName, String lastName, byte[] avatar) {
        profiles.put(number, firstName + "\n" + lastName + "\n" + (avatar == null ? "" : "avatar/" + number));
        if (avatar == null) {
            avatars.remove(number);
        } else {
            avatars.put(number, avatar);
        }
    }

    /** The other side puts a message's file on the server, as the app's upload does. */
    public synchronized void putFile(String name, byte[] file) {
        files.put(name, file);
    }

    /** Starts a server on the port (0: a free one) and points the app at it. */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        System.setProperty("zangi.server.url", "http://127.0.0.1:" + standIn.getPort() + "/");
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Whether the number's contacts are told when it joins, as last set; null when never set. */
    public synchronized Boolean getJoinNotification(String number) {
        return joinNotifications.get(number);
    }

    /** The last SMS text that the server would have sent to the number, or null. */
    public synchronized String getSentText(String number) {
        return texts.get(number);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                body.write(buffer, 0, read);
            }
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in server on http://127.0.0.1:" + standIn.getPort() + "/");
    }
}
