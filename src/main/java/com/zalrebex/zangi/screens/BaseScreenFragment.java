package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.ContactAvatarHelper;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ConnectionService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.avatar.AvatarLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import android.view.inputmethod.InputMethodManager;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.mute.MuteInfo;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.StorageService;
import com.zalrebex.zangi.core.services.impl.VoiceRecordService;
import com.zalrebex.zangi.core.services.transfer.download.StickerPackDownloadManager;
import com.zalrebex.zangi.items.MuteListItem;
import com.zalrebex.zangi.screens.sms.groupchat.CancelClickListener;
import com.zalrebex.zangi.screens.sms.groupchat.MuteOptionClickListener;
import com.zalrebex.zangi.services.ScreenNavigator;
import com.zalrebex.zangi.utils.DialogUtils;

/**
 * The base of the app's screens. The state of the screen last shown is kept for the launcher's
 * restore.
 */
public class BaseScreenFragment extends Fragment {

    public enum ScreenState {
        SETUPSPLASH_T,
        SCREEN_BUSY,
        INCOMING_CALL,
        STICKERS_PREVIEW,
        STICKERS_LIST,
        TAB_INFO_T
    }

    private static ScreenState screenState = ScreenState.SETUPSPLASH_T;

    public static ScreenState getScreenState() {
        return screenState;
    }

    protected void setScreenState(ScreenState state) {
        screenState = state;
    }

    public enum ScreenType {
        TAB_SMS_T,
        ABOUT_T
    }

    private ScreenType screenType;

    protected void setScreenType(ScreenType type) {
        screenType = type;
    }

    private String screenTag;

    protected void setScreenTag(String tag) {
        screenTag = tag;
    }

    public String getScreenTag() {
        return screenTag;
    }

    protected StorageService getStorageService() {
        return ZangiEngine.getInstance().getStorageService();
    }

    protected ConfigurationService getConfigurationService() {
        return ZangiEngine.getInstance().getConfigurationService();
    }

    protected VoiceRecordService getRecordService() {
        return ZangiEngine.getInstance().getRecordService();
    }

    private static final String ACTIVITY_ARGS = "com.bibimessenger.bibi.ACTIVITY_ARGS";

    protected void setScreenType(ScreenState state) {
        setScreenState(state);
    }

    protected ConfigurationService getConfigService() {
        return ZangiEngine.getInstance().getConfigService();
    }

    protected ContactService getContactService() {
        return ZangiEngine.getInstance().getContactService();
    }

    protected ConnectionService getConnectionService() {
        return ZangiEngine.getInstance().getConnectionService();
    }

    protected AvSession getAvSession() {
        return AvSession.getCurrentSession();
    }

    /**
     * The arguments of the hosting activity, kept in its intent so that all its screens share
     * them.
     */
    protected Bundle getActivityArgs() {
        Intent intent = getActivity().getIntent();
        Bundle args = intent.getBundleExtra(ACTIVITY_ARGS);
        if (args == null) {
            args = new Bundle();
            intent.putExtra(ACTIVITY_ARGS, args);
        }
        return args;
    }

    protected void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    /** Shows the text as a short toast over the activity. */
    public static void showCustomToast(Activity activity, int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Closes the activity that shows this screen.
     */
    protected void closeScreen() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Ends the current call, then closes the screen when asked to.
     */
    protected void hangUp(boolean close) {
        AvSession session = getAvSession();
        if (session != null) {
            session.hangUp();
        }
        if (close) {
            closeScreen();
        }
    }

    /**
     * Refuses the current incoming call (as busy, or not) and closes the screen.
     */
    protected void declineCall(boolean busy) {
        AvSession session = getAvSession();
        if (session != null) {
            session.decline(busy);
        }
        closeScreen();
    }

    /** A call screen's view keeps the display on while it is shown. */
    protected void prepareView(View view) {
        view.setKeepScreenOn(true);
    }

    /**
     * Shows who is on the other side of a call: the contact's name, or the key (a number or a
     * name) without a contact, and the contact's own picture as avatar and background. Without a
     * picture the avatar shows the initials of a name and the background stays hidden. Returns
     * true when the contact has a picture of its own.
     */
    protected boolean loadContactInfo(ZangiContact contact, ImageView avatarView, ImageView backgroundView,
                                      View backgroundLayer, TextView nameView, String photoKey, int size, boolean round) {
        String name = contact != null ? contact.getDisplayName() : photoKey;
        nameView.setText(name);
        Bitmap photo = null;
        if (contact != null && contact.getExtId() != null) {
            photo = ((NotificationEngine) NotificationEngine.getInstance()).loadContactPhoto(getContext(), contact.getExtId());
        }
        if (photo != null) {
            avatarView.setImageBitmap(photo);
            backgroundView.setImageBitmap(photo);
            backgroundView.setVisibility(View.VISIBLE);
            backgroundLayer.setVisibility(View.VISIBLE);
            return true;
        }
        String initials = name != null && name.length() > 0 && Character.isLetter(name.charAt(0)) ? name : "";
        long id = contact != null && contact.getExtId() != null ? contact.getExtId() : 0L;
        avatarView.setImageBitmap(new AvatarLoader(getContext(), true).createLetterAvatar(initials, id, 96));
        backgroundView.setVisibility(View.GONE);
        backgroundLayer.setVisibility(View.GONE);
        return false;
    }

    /**
     * Shrinks the text of the view, from the given size down, until it fits the view's width on
     * one line.
     */
    protected void fitTextSize(TextView view, float textSize) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (width <= 0) {
            return;
        }
        Paint paint = new Paint(view.getPaint());
        String text = view.getText().toString();
        float size = textSize;
        paint.setTextSize(size);
        while (size > 1 && paint.measureText(text) > width) {
            size--;
            paint.setTextSize(size);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Told when the screen is shown and hidden. Nothing in the app watches it: the chats list
     * redraws itself in onResume.
     */
    public static class ScreenLifecycleObserver {

        public void onResumed() {
        }

        public void onPaused() {
        }
    }

    private final ScreenLifecycleObserver lifecycleObserver = new ScreenLifecycleObserver();

    protected ScreenLifecycleObserver getLifecycleObserver() {
        return lifecycleObserver;
    }

    protected static ConversationService getMessagingService() {
        return ZangiEngine.getInstance().getMessagingService();
    }

    protected ScreenNavigator getScreenManager() {
        return ((NotificationEngine) ZangiEngine.getInstance()).getScreenNavigator();
    }

    protected void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The mute choices for the conversations (Unmute too when one of them is muted); the one
     * tapped applies to each of them.
     */
    protected void showMuteDialog(final List<SmsConversation> conversations) {
        final ArrayList<MuteListItem> muteList = new ArrayList<>();
        muteList.add(new MuteListItem(getString(R.string.mute_15_min), MuteInfo.MuteState.MUTED_15_MIN));
        muteList.add(new MuteListItem(getString(R.string.mute_1_hour), MuteInfo.MuteState.MUTED_60_MIN));
        muteList.add(new MuteListItem(getString(R.string.mute_8_hours), MuteInfo.MuteState.MUTED_8_HRS));
        muteList.add(new MuteListItem(getString(R.string.mute_24_hours), MuteInfo.MuteState.MUTED_24_HRS));
        muteList.add(new MuteListItem(getString(R.string.forever), MuteInfo.MuteState.MUTED_FOREVER));
        for (SmsConversation conversation : conversations) {
            if (ZangiEngine.getInstance().getMuteService().getMuteState(conversation.getJid()) != MuteInfo.MuteState.NOT_MUTED) {
                muteList.add(new MuteListItem(getString(R.string.unmute), MuteInfo.MuteState.NOT_MUTED));
                break;
            }
        }
        CharSequence[] titles = new CharSequence[muteList.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = muteList.get(i).getTitle();
        }
        AlertDialog dialog = DialogUtils.createBuilder(getActivity())
                .setTitle(R.string.mute_title)
                .setItems(titles, (dialogInterface, which) -> {
                    for (SmsConversation conversation : conversations) {
                        new MuteOptionClickListener(muteList, conversation).onClick(dialogInterface, which);
                    }
                })
                .create();
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new CancelClickListener(dialog));
        dialog.show();
        DialogUtils.applyStyle(dialog);
    }

    protected void openContact(ZangiContact contact) {
        ContactAvatarHelper.INSTANCE.setContact(contact);
        AbstractZangiActivity.startContactInfoActivity(getActivity(), false);
    }

    protected static StorageService getStorage() {
        return ZangiEngine.getInstance().getStorageService();
    }

    /** Shows the conversation over the activity of this screen. */
    protected void openConversation(SmsConversation conversation) {
        ActiveScreen.INSTANCE.openConversation(conversation, getActivity(), null, null);
    }

    /** The settings store (the engine's preferences). */
    protected ConfigurationService getPreferences() {
        return ZangiEngine.getInstance().getPreferences();
    }

    /** The arguments shared by the app's screens across activities. */
    protected Bundle getStateBundle() {
        return MainZangiActivity.getArguments();
    }

    /** The sticker packs and their downloads: the sticker service. */
    protected StickerService getStickerStore() {
        return ZangiEngine.getInstance().getStickerService();
    }

    protected static StickerService getStickerService() {
        return ZangiEngine.getInstance().getStickerService();
    }

    protected StickerPackDownloadManager getDownloadManager() {
        return StickerPackDownloadManager.getInstance();
    }

    /** Runs tasks on the main thread. */
    protected Executor getUiExecutor() {
        return ZangiApplication.getMainThreadExecutor();
    }

    protected void showError(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }

    protected void showErrorToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
    }

    public static void showCustomToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    protected ZangiEngine getEngine() {
        return ZangiEngine.getInstance();
    }

    protected ConfigurationService getPreferencesService() {
        return ZangiEngine.getInstance().getPreferencesService();
    }

    /** The server connection, which also answers number status requests. */
    protected ConnectionService getAccountService() {
        return ZangiEngine.getInstance().getConnectionService();
    }

    /** The width of the screen in pixels. */
    protected int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** The height of the screen in pixels. */
    protected int getAvailableHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }
}
