package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * The calls to the app's web service.
 */
public class StickerWebService {

    private static final StickerWebService INSTANCE = new StickerWebService();

    public static StickerWebService getInstance() {
        return INSTANCE;
    }

    public void updatePushToken(String number, boolean enabled) {
        // TODO(registration)
    }

    public void signOut() {
        // TODO(registration)
    }

    /** Tells the server whether the user's contacts hear when the user joins. */
    public void setJoinNotification(boolean enabled) {
        // TODO(settings)
    }

    /** Checks an in-app purchase with the server. */
    public ServiceResult<Boolean> validate(String packageName, String productId, String purchaseToken, String amount, String currency) {
        return null; // TODO(stickers)
    }
}
