package com.zalrebex.zangi.core.services.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The calls to the app's web service.
 */
public class StickerWebService {

    private static final StickerWebService INSTANCE = new StickerWebService();

    public static StickerWebService getInstance() {
        return INSTANCE;
    }

    /** Tells the server whether the push token gets pushes. */
    public void updatePushToken(String token, boolean enabled) {
        try {
            post("registration/push", "token", token, "enabled", String.valueOf(enabled));
        } catch (IOException e) {
            Logger.w("StickerWebService", "updatePushToken " + e.getMessage());
        }
    }

    /** Ends the registered identity's session on the server. */
    public void signOut() {
        try {
            post("registration/signout", "number", PhoneNumberUtils.getCurrentNumber(""));
        } catch (IOException e) {
            Logger.w("StickerWebService", "signOut " + e.getMessage());
        }
    }

    /** Asks the server to text a verification code to the number (canonical form). */
    public boolean requestVerificationCode(String number) throws IOException {
        return post("registration/code", "number", number) != null;
    }

    /** The identity's password when the server accepts the code for the number; null when it refuses it. */
    public String verifyCode(String number, String code) throws IOException {
        return post("registration/verify", "number", number, "code", code);
    }

    /** POSTs the form (name, value, ...) to the server; the answer's text, or null when it refuses. */
    private static String post(String path, String... form) throws IOException {
        byte[] answer = postForm(path, form);
        return answer == null ? null : new String(answer, "UTF-8");
    }

    /** POSTs the form (name, value, ...) to the server; the answer, or null when it refuses. */
    static byte[] postForm(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                ZangiWrapper.getUrlByType(0) + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, read);
                }
            }
            return answer.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Tells the server whether the user's contacts hear when the user joins. */
    public void setJoinNotification(boolean enabled) throws IOException {
        post("settings/join-notification", "number", PhoneNumberUtils.getCurrentNumber(""), "enabled", String.valueOf(enabled));
    }

    /** Checks an in-app purchase with the server. */
    public ServiceResult<Boolean> validate(String packageName, String productId, String purchaseToken, String amount, String currency) {
        try {
            return result(post("stickers/validate", "package_name", packageName, "product_id", productId, "purchase_token", purchaseToken,
                    "amount", amount, "currency", currency), new TypeToken<RequestResponse<Boolean>>() { });
        } catch (IOException e) {
            return null;
        }
    }

    /** The country the server places the user in: body key "countryCode" holds its region code. */
    public ServiceResult<Map<String, String>> getCountryInfo(boolean retry) throws IOException {
        return result(get("stickers/country-info"), new TypeToken<RequestResponse<Map<String, String>>>() { });
    }

    /** The server's texts whose keys start with prefix, in the language lang. */
    public ServiceResult<Map<String, String>> getLocalizedProperties(String prefix, String lang, boolean retry) throws IOException {
        return result(get("stickers/properties?prefix=" + URLEncoder.encode(prefix, "UTF-8") + "&lang=" + URLEncoder.encode(lang, "UTF-8")),
                new TypeToken<RequestResponse<Map<String, String>>>() { });
    }

    /** Grants the user the pack stickerId for a post shared by the Facebook user facebookUserId. */
    public ServiceResult<Boolean> addFreeStickers(String username, String action, String stickerId, String facebookUserId, boolean retry) throws IOException {
        return result(post("stickers/free", "username", username, "action", action, "sticker_id", stickerId, "facebook_id", facebookUserId),
                new TypeToken<RequestResponse<Boolean>>() { });
    }

    /** The codes of the packs the user owns. */
    public ServiceResult<List<Integer>> getPurchasedBuckets(boolean retry) {
        try {
            String username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "");
            return result(get("stickers/purchased?username=" + URLEncoder.encode(username, "UTF-8")),
                    new TypeToken<RequestResponse<List<Integer>>>() { });
        } catch (IOException e) {
            return null;
        }
    }

    /** GETs the path from the server: the answer's text, or null when it refuses. */
    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                ZangiWrapper.getUrlByType(0) + path).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return in.hasNext() ? in.next() : "";
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The server's {"error", "result"} answer as a result: FAILED when refused or in error. */
    private static <T> ServiceResult<T> result(String text, TypeToken<RequestResponse<T>> type) {
        RequestResponse<T> response = text == null ? null : new Gson().<RequestResponse<T>>fromJson(text, type.getType());
        if (response == null || response.getError()) {
            return new ServiceResult<>(ServiceResultEnum.FAILURE, null);
        }
        return new ServiceResult<>(ServiceResultEnum.SUCCESS, response.getResult());
    }
}
