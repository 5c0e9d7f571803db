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

    /** The country the server places the user in: body key "countryCode" holds its region code. */
    public ServiceResult<java.util.Map<String, String>> getCountryInfo(boolean retry) throws java.io.IOException {
        return null; // TODO(stickers)
    }

    /** The server's texts whose keys start with prefix, in the language lang. */
    public ServiceResult<java.util.Map<String, String>> getLocalizedProperties(String prefix, String lang, boolean retry) throws java.io.IOException {
        return null; // TODO(stickers)
    }

    /** Grants the user the pack stickerId for a post shared by the Facebook user facebookUserId. */
    public ServiceResult<Boolean> addFreeStickers(String username, String action, String stickerId, String facebookUserId, boolean retry) throws java.io.IOException {
        return null; // TODO(stickers)
    }

    /** The codes of the packs the user owns. */
    public ServiceResult<java.util.List<Integer>> getPurchasedBuckets(boolean retry) {
        return null; // TODO(stickers)
    }
}
