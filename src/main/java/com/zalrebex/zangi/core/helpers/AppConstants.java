/*
 * Keeps process-wide flags, integer codes and identifier strings in public static fields. Any code
 * can read or reassign them, and every reader shares one current value. Every field except
 * publicKey is non-final, and none is loaded from or saved to storage here, so each process starts
 * from the values written below. Most strings are opaque identifiers in one of three styles: a
 * full dotted prefix, bare upper-case words, or short mixed-case words. Only the exact text
 * counts, so anything written or matched under an old value is no longer found once a value
 * changes.
 */
package com.zalrebex.zangi.core.helpers;

import android.content.res.Resources;

public class AppConstants {
    /**
     * These are only starting values. Nothing here makes the flags volatile or guards them, so a
     * write on one thread has no guaranteed visibility on another, and a read followed by a write
     * from two threads can interleave.
     */
    public static boolean showNotifications = true;
    public static boolean soundEnabled = true;
    public static boolean vibrateEnabled = true;
    public static boolean lowBandwidthMode = false;
    public static boolean previewEnabled = true;
    public static boolean debugMode = false;
    public static boolean contactSyncEnabled = true;
    public static boolean recentCallsEnabled = false;
    public static boolean stickersEnabled = false;
    public static boolean locationSharingEnabled = true;
    public static boolean chatEnabled = true;
    public static boolean backgroundSyncEnabled = false;
    /**
     * The codes of the eight built-in sticker boxes: box NN is made from the asset folder
     * boxes_NN and shown with the icon icon_NN. permissionRequestCode among them is no box's code.
     */
    public static int box21PackId = 1021;
    /**
     * The ten integer codes from here to defaultRequestCode are all different from one another, so
     * anything that tells them apart by value still works. A new code added beside them has to
     * stay distinct in the same way.
     */
    public static int box20PackId = 1020;
    public static int box16PackId = 1016;
    public static int box05PackId = 1005;
    public static int box10PackId = 1010;
    public static int permissionRequestCode = 1002;
    public static int box03PackId = 1003;
    public static int box04PackId = 1004;
    public static int box02PackId = 1022;
    /**
     * Zero, the only code in this group that is not a positive number in the thousands.
     */
    public static int defaultRequestCode = 0;
    public static boolean rateShareInviteShown = false;
    public static boolean analyticsEnabled = true;
    public static boolean videoCallEnabled = false;
    public static boolean inviteDialogShown = false;
    public static boolean quickChatEnabled = true;
    public static boolean pushEnabled = true;
    public static boolean syncInProgress = false;
    public static boolean notificationSoundEnabled = true;
    public static boolean autoDownloadEnabled = true;
    public static boolean secureModeEnabled = false;
    public static boolean firstLaunch = false;
    public static boolean readReceiptsEnabled = true;
    public static boolean typingIndicatorEnabled = true;
    public static boolean hasSentGift = false;
    public static boolean callRecordingEnabled = false;
    public static boolean forwardingEnabled = false;
    public static boolean blockedContactsVisible = false;
    public static boolean stickerPreviewEnabled = false;
    public static boolean tabsVisible = true;
    public static boolean tabletMode = true;
    public static boolean locationEnabled = true;
    public static boolean backupEnabled = true;
    public static boolean pinCodeRequired = true;
    public static boolean roamingAllowed = true;
    public static boolean inBackground = false;
    public static boolean cameraEnabled = true;

    /**
     * The only final field. As a compile-time constant String it is inlined into every class that
     * reads it, so a new value takes effect in a reader only after that reader is recompiled.
     */
    public static final String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Label text held as a literal rather than a resource string, so it stays the same whatever
     * the device language is.
     */
    public static String missedCallsLabel = "MISSED CALLS";


    /**
     * Three distinct values, all of them also different from every code in the block above.
     */
    public static int notificationIdX = 4004;
    public static int notificationIdY = 4005;
    public static int notificationIdZ = 4114;
    /**
     * The strings from here on that start with a dotted package-style prefix carry that prefix as
     * part of the value. Anything matching them must use the whole string, so reading the field is
     * preferable to retyping the text.
     */
    public static String unreadMsgAction = "com.bibimessenger.bibi.unreadMsg";
    public static String callingAction = "com.bibimessenger.bibi.CALLING_ACTION";

    /**
     * These four keys are bare upper-case names without the dotted prefix. They can only be told
     * apart from other bare keys passed or stored alongside them by their exact wording.
     */
    public static String stickersGroupIdKey = "STICKERS_GROUP_ID";
    public static String stickersPackageIdKey = "STICKERS_PACKAGE_ID";
    public static String stickersPrefixKey = "STICKERS_PREFIX";
    public static String stickersBucketFolderKey = "STICKERS_BUCKET_FOLDER";

    /**
     * Each hide action is a separate string, so matching one never matches the other two.
     */
    public static String hideMissedNotificationAction = "com.bibimessenger.bibi.HIDE_MSG_NOTIFICATION_FROM_MISSED";
    public static String hideMsgNotificationAction = "com.bibimessenger.bibi.HIDE_MSG_NOTIFICATION";
    public static String hideCallNotificationAction = "com.bibimessenger.bibi.HIDE_CALL_NOTIFICATION";

    public static String rateShareInviteScreenStateAction = "com.bibimessenger.bibi.RATE_SHARE_INVITE_SCREEN_STATE";
    public static String rateShareInviteLastTimeAction= "com.bibimessenger.bibi.RATE_SHARE_INVITE_LAST_TIME";
    public static String rateShareInviteLaterIncrementAction= "com.bibimessenger.bibi.RATE_SHARE_INVITE_LATER_INCREMENT";

    public static String callScreenAction = "com.bibimessenger.bibi.callScreen";

    public static String keyboardHeightKey="KEYBOARD_HEIGHT";
    public static String quickChatEnableKey="QUICK_CHAT_ENABLE";
    public static String switchToLeftKey="SWITCH_TO_LEFT";
    public static String joinPushKey="JOIN_PUSH";
    public static boolean joinPushDefault = true;
    public static String ACCEPT_WITH_VIDEO = "com.bibimessenger.bibi.ACCEPT_WITH_VIDEO";
    /**
     * 280 dp converted to whole pixels once, during class initialization. With density 2.0 it is
     * Math.round(560.0) = 560, with 1.5 it is 420, and with 2.625 it is 735. Resources.getSystem()
     * supplies the system-wide display metrics, and the field is not recomputed if the density
     * changes later.
     */
    public static int ALERT_DIALOG_WIDTH = Math.round(280 * Resources.getSystem().getDisplayMetrics().density);

    /**
     * These keys use mixed case. Java string comparison is case-sensitive, so the capitals are
     * part of each key.
     */
    public static String lastSyncTimeKey= "lastSyncTime";
    public static String syncDoneKey= "SyncDone";
    public static String syncingKey= "Syncing";

    public static String forSmsKey= "forSMS";
    public static String forSmsAddToChatKey= "forSMSaddtochat";

    /**
     * A fully qualified class name held as plain text. Renaming or moving that class does not
     * update this string, so the two must be changed together.
     */
    public static String recentGroupClassName = "com.zalrebex.zangi.core.model.recent.ZangiRecentGroup";
    public static String showStatusIconKey = "showStatusIcon";

    public static String pinCodeFromSmsAction = "com.bibimessenger.bibi.pin_code_from_sms";

    public static String chatSettingsSoundKey= "CHAT_SETTINGS_SOUND";
    public static String chatNotificationSoundKey= "CHAT_NOTIFICATION_SOUND";

    public static String currentTabAction = "com.bibimessenger.bibi.CURRENT_TAB";
    public static String turnOnLocalVideoAction = "com.bibimessenger.bibi.TURN_ON_LOCAL_VIDEO";

    public static String afterCountryItemClickAction = "com.bibimessenger.bibi.AFTER_COUNTRY_ITEM_CKICK";
    public static String countryItemClickAction = "com.bibimessenger.bibi.COUNTRY_ITEM_CKICK";

    public static String locationLatitudeKey="LOCATION_LATITUDE";
    public static String locationLongitudeKey="LOCATION_LONGTITUDE";

    public static String showChatInVideoCallAction = "com.bibimessenger.bibi.SHOW_CHAT_IN_VIDEO_CALL";
    public static String tabChangedAction = "com.bibimessenger.bibi.TAB_CHANGED";

    public static String missedPushNotifyAction = "com.bibimessenger.bibi.MISSED_PUSH_NOTIFY";
    public static String missedCallDisplayNumberKey = "com.bibimessenger.bibi.MISSED_CALL_DISPLAY_NUMBER";
    public static String missedCallAliasNumberKey = "com.bibimessenger.bibi.MISSED_CALL_ALIAS_NUMBER";

    public static String callVideoKey = "CAll_VIDEO";
    public static String callVideoActionKey = "CAll_VIDEO_ACTION";

    public static String currentCountryKey = "CURRENT_COUNTRY";
    public static String zangiAction = "com.bibimessenger.bibi.zangiAction";

    public static String firstLoginSuccessKey = "FIRST_LOGIN_SUCCSES";
    public static String sandedGiftCountKey = "SANDED_GIFT_COUNT";
    public static String phoneNumberFromEditTextKey = "PHONE_NUMBER_FROM_EDIT_TEXT";
    public static String missedCallMapKey = "MISSED_CALL_MAP";
    public static String hashMapInPreferenceKey = "HASH_MAP_IN_PREFERANCE";
    public static String hashMapFromPreferenceKey = "HASH_MAP_FROM_PREFERANCE";

    public static String stickerFeaturedBucketCompleteAction = "com.bibimessenger.bibi.STICKER_FEATURED_BUCKET_COMPLETE";
    public static String stickerBucketIsReadyAction = "com.bibimessenger.bibi.STICKER_BUCKET_IS_READY";
    public static String stickerBucketIsFailedAction = "com.bibimessenger.bibi.STICKER_BUCKET_IS_FAILED";
    public static String updateViewAfterDownloadAction = "com.bibimessenger.bibi.UPDATE_VIEW_AFTER_DOWNLOAD";
    public static String downloadedBucketIdKey = "com.bibimessenger.bibi.DOWNLOADED_BUCKET_ID";
    public static String stickerDownloadBroadcastAction = "com.bibimessenger.bibi.sticker_download_broadcast";
    public static String updateRecentStickerListAction = "com.bibimessenger.bibi.UPDATE_RECENT_STICKER_LIST";
    public static String addNewRecentStickerAction = "com.bibimessenger.bibi.ADD_NEW_RECENT_STICKER";
    public static String bucketRedownloadShownKey = "BUCKET_REDOWNLOAD_SHOWN";

    /**
     * purchasedBucketIdKey and downloadedBucketIdKey are different strings, so a value put under
     * one is not found under the other.
     */
    public static String stickerBucketPurchasedAction = "com.bibimessenger.bibi.STICKER_BUCKET_PURCHASED";
    public static String purchasedBucketIdKey = "com.bibimessenger.bibi.PURCHASED_BUCKET_ID";
    public static String forwardMessageObjectAction = "com.bibimessenger.bibi.FORWARD_MESSAGE_OBJECT";
    public static String forwardMessageObjectsAction = "com.bibimessenger.bibi.FORWARD_MESSAGE_OBJECTS";
    public static String forwardMessageObjectIdsListKey = "com.bibimessenger.bibi.FORWARD_MESSAGE_OBJECT_IDS_LIST";
    public static String afterForwardMessageOpenChatAction = "com.bibimessenger.bibi.AFTER_FORWARD_MESSAGE_OPEN_CHAT";
    public static String forwardMessageTitleKey = "com.bibimessenger.bibi.FORWARD_MESSAGE_TITLE";

    public static String currentJidFromQuickChatKey = "com.bibimessenger.bibi.CURRENTJID_FROM_QUICK_CHAT";
    public static String languageCodeKey = "com.bibimessenger.bibi.LANGUAGE_CODE";
    public static String stickerCountryCodeKey = "com.bibimessenger.bibi.STICKER_COUNTRY_CODE";

    public static String isLanguageChangeKey = "com.bibimessenger.bibi.IS_LANGUAGE_CHANGE";
    public static String loadOnlyNotZangiContactsKey = "com.bibimessenger.bibi.LOAD_ONLY_NOT_ZANGI_CONTACTS";
    public static String minInvitationCountKey = "com.bibimessenger.bibi.MIN_INVITATION_COUNT";
    public static String invitationGiftCodeKey = "com.bibimessenger.bibi.INVITATION_GIFT_CODE";
    public static String invitationGiftMessageIdKey = "com.bibimessenger.bibi.INVITATION_GIFT_MESSAGE_ID";

    public static String sharingStickerIdKey = "com.bibimessenger.bibi.SHARING_STICKER_ID";
    public static String stickerShareAvailableKey = "com.bibimessenger.bibi.STICKER_SHARE_AVAILABLE";
    public static String stickerInviteAvailableKey = "com.bibimessenger.bibi.STICKER_INVITE_AVAILABLE";
    public static String callBackCallOutReceiverAction = "com.bibimessenger.bibi.CALL_BACK_CALL_OUT_RECIVER";
    public static String callBackCallOutEventAction = "com.bibimessenger.bibi.CALL_BACK_CALL_OUT_EVENT";
    public static String getRatesInfoNumberAction = "com.bibimessenger.bibi.GET_RATES_INFO_NUMBER";

    public static String currencyCodeValueKey = "com.bibimessenger.bibi.CURRENCY_CODE_VALUE";

    public static String referralCodeKey = "com.bibimessenger.bibi.REFERRAL_CODE";

    public static String thumbnailDownloadCompleteAction = "com.bibimessenger.bibi.THUMBNAIL_DOWNLOAD_COMLETE";
    public static String backgroundsVersionAction = "com.bibimessenger.bibi.BACKGROUNDS_VERSION";
    public static String backgroundsVersionValueKey = "com.bibimessenger.bibi.BACKGROUNDS_VERSION_VALUE";
    public static String backgroundsVersionLocaleValueKey = "com.bibimessenger.bibi.BACKGROUNDS_VERSION_LOCALE_VALUE";


    public static String userPhoneNumberForMediaKey = "com.bibimessenger.bibi.USER_PHONE_NUMBER_FOR_MEDIA";
    public static String zangiFileMessagesArrayKey = "com.bibimessenger.bibi.ZANGI_FILE_MESSAGES_ARRAY";
    public static String isFromSharedMediaKey = "com.bibimessenger.bibi.IS_FROM_SHARED_MEDIA";
    public static String padgerAdapterPositionKey = "com.bibimessenger.bibi.PADGER_ADAPTER_POSITION";
    public static String numpadAction = "com.bibimessenger.bibi.numpad";

    public static String userIndividualBackgroundKey = "com.bibimessenger.bibi.USER_INDIVIDUAL_BACKGROUND";

    /**
     * These four are android.resource URIs. Uri.parse yields the android.resource scheme, the
     * package as authority and the upper-case name as the only path segment, so all three parts
     * must stay exactly as written.
     */
    public static String lowBandwidthModeResource = "android.resource://com.bibimessenger.bibi/TURN_ON_LOW_BANDWIDTH_MODE";
    public static String lowBandwidthModeWifiResource = "android.resource://com.bibimessenger.bibi/TURN_ON_LOW_BANDWIDTH_MODE_WI_WI";
    public static String lowBandwidthModeCellularResource = "android.resource://com.bibimessenger.bibi/TURN_ON_LOW_BANDWIDTH_MODE_CELLULAR";
    public static String voipBlockingResource = "android.resource://com.bibimessenger.bibi/TURN_ON_VOIP_BLOCKING";

    /**
     * This key carries the full dotted prefix, so it can never equal any of the bare upper-case
     * keys such as CURRENT_COUNTRY.
     */
    public static String facebookShareCompleteForStickerKey = "com.bibimessenger.bibi.IS_FACEBOOK_SHARE_COMPLET_FOR_STICKER";
}
