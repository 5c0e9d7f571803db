/*
 * Builds and drives the notification settings screen. onCreateView inflates the layout, sets the
 * switches from storage and attaches two paths to each on/off setting: a listener on the switch
 * and a click listener on its row. Both paths write the value back with Preferences.putString as
 * the text "true" or "false". Three sound choosers (message, group, call) go through
 * showSoundChooser to a single-choice dialog whose pick updates a flag field, the stored sound
 * type and a row label. Quick chat can only stay on while previews are on, join notifications are
 * also sent to a web service off the UI thread, and a confirmed reset restores the defaults.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.Preferences;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.items.SoundModeItem;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.screen.ScreenHelper;
import com.bibimessenger.bibi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Widgets and the three sound-type flags are fields because the listener fields declared below
 * onCreateView still need them after it returns.
 */
public class NotificationSettingsFragment extends BaseScreenFragment {

    /**
     * Tag for the error that is logged when the join-notification server call throws.
     */
    private static final String TAG = NotificationSettingsFragment.class.getCanonicalName();

    /**
     * True when message notifications use the phone default sound rather than the app sound.
     * loadMessageSoundType, the message dialog and resetToDefaults keep it in step with
     * MESSAGE_SOUND_TYPE, and the message chooser row passes it to showSoundChooser.
     */
    private boolean messageSoundIsDefault;
    /**
     * Same role as messageSoundIsDefault, for group notifications and GROUP_SOUND_TYPE.
     */
    private boolean groupSoundIsDefault;
    /**
     * Starts true, the same default loadCallSoundType falls back to when nothing is stored.
     */
    private boolean callSoundIsDefault = true;
    private boolean pending = false;
    /**
     * Copied from AppConstants.soundEnabled when the fragment object is built. When false, the
     * join row is hidden, no join listeners are attached and resetToDefaults leaves join
     * notifications alone.
     */
    private boolean joinNotificationEnabled = AppConstants.soundEnabled;

    /**
     * A field because the quick-chat switch listener and resetToDefaults both turn it on.
     */
    private SwitchCompat showPreviewSwitch;

    //Messages
    private SwitchCompat messageSoundSwitch;
    private SwitchCompat chatSoundSwitch;
    private SwitchCompat messageVibrateSwitch;
    /**
     * Label naming the chosen message sound. It is written by loadMessageSoundType, the message
     * dialog and resetToDefaults.
     */
    private TextView messageSoundText;

    //Group
    private SwitchCompat groupSoundSwitch;
    private SwitchCompat groupVibrateSwitch;
    private TextView groupSoundText;

    // Calls
    private SwitchCompat callSoundSwitch;
    private SwitchCompat callVibrateSwitch;
    private TextView callSoundText;

    /**
     * Tied to showPreviewSwitch: turning previews off turns this off, and turning this on turns
     * previews on.
     */
    private SwitchCompat quickDialogSwitch;

    /**
     * Gets listeners only while joinNotificationEnabled is true, and its changes go through
     * saveJoinNotification.
     */
    private SwitchCompat joinNotificationSwitch;

    /**
     * Each setting follows the same steps: find the row and the switch, set the switch from
     * storage, then attach the listener. The sound labels are loaded at the end. Because the
     * checked state is set before the listener exists, the initial load neither writes values back
     * nor triggers a refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.notification_settings_layout, container, false);

        RelativeLayout showPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.show_preview_layout);
        showPreviewLayout.setOnClickListener(showPreviewClickListener);
        showPreviewSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_show_preview_status);
        // True is passed as the default, so previews start on when the storage service returns
        // that default.
        showPreviewSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.SHOW_PREVIEW", true));
        showPreviewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every write in this class stores the boolean as its text form through
                // String.valueOf.
                Preferences.putString("com.bibimessenger.bibi.SHOW_PREVIEW", String.valueOf(isChecked));
                // Turning previews off turns quick chat off too. setChecked on quickDialogSwitch
                // runs that switch's own listener when its state changes, and that listener
                // already stores false and refreshes. The two lines after it repeat this, which
                // matters when quick chat was already off and its listener did not run.
                if (!isChecked){
                    // quickDialogSwitch is only assigned further down, but this listener runs only
                    // on later user changes, by which time onCreateView has finished.
                    quickDialogSwitch.setChecked(isChecked);
                    Preferences.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                    NotificationEngine.getInstance().getNotificationService().refresh();
                }
            }
        });

        // Clicking this row toggles messageSoundSwitch, not chatSoundSwitch, through
        // messageSoundLayoutClickListener.
        RelativeLayout messageInnAppLayout = (RelativeLayout) rootView.findViewById(R.id.message_inapp_sound_layout);
        messageInnAppLayout.setOnClickListener(messageSoundLayoutClickListener);
        // chatSoundSwitch is found here, but its own row, chat_in_app_sounds, is wired just below
        // with chatSoundClickListener.
        chatSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_chat_in_app_sounds);
        chatSoundSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.CHAT_SOUND", true));
        chatSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.CHAT_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout messageChatInnAppLayout = (RelativeLayout) rootView.findViewById(R.id.chat_in_app_sounds);
        messageChatInnAppLayout.setOnClickListener(chatSoundClickListener);

        messageSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_message_inapp_sound_status);
        messageSoundSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND", true));
        messageSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout messageInnAppVibrateLayout = (RelativeLayout) rootView.findViewById(R.id.message_inapp_vibrate_layout);
        messageInnAppVibrateLayout.setOnClickListener(messageVibrateClickListener);

        messageVibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_message_inapp_vibrate_status);
        messageVibrateSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.MESSAGE_VIBRATE", true));
        messageVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.MESSAGE_VIBRATE", String.valueOf(isChecked));
            }
        });

        // This row opens the message sound chooser instead of toggling a switch, and
        // messageSoundText shows the result.
        RelativeLayout messageSoundLayout = (RelativeLayout) rootView.findViewById(R.id.message_sound_layout);
        messageSoundLayout.setOnClickListener(messageSoundChooseClickListener);
        messageSoundText = (TextView) rootView.findViewById(R.id.choosen_message_sound_text);

        RelativeLayout groupInnAppLayout = (RelativeLayout) rootView.findViewById(R.id.group_inapp_sound_layout);
        groupInnAppLayout.setOnClickListener(groupSoundLayoutClickListener);

        groupSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_group_inapp_sound_status);
        groupSoundSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.GROUP_SOUND", true));
        groupSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout groupInnAppVibrateLayout = (RelativeLayout) rootView.findViewById(R.id.group_inapp_vibrate_layout);
        groupInnAppVibrateLayout.setOnClickListener(groupVibrateClickListener);

        groupVibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_group_inapp_vibrate_status);
        groupVibrateSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.GROUP_VIBRATE", true));
        groupVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.GROUP_VIBRATE", String.valueOf(isChecked));
            }
        });

        // Group chooser row, with groupSoundText as its label.
        RelativeLayout groupSoundLayout = (RelativeLayout) rootView.findViewById(R.id.group_sound_layout);
        groupSoundLayout.setOnClickListener(groupSoundChooseClickListener);
        groupSoundText = (TextView) rootView.findViewById(R.id.choosen_groupsound_text);

        RelativeLayout callInnAppSoundLayout = (RelativeLayout) rootView.findViewById(R.id.call_inapp_sound_layout);
        callInnAppSoundLayout.setOnClickListener(callSoundLayoutClickListener);

        callSoundSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_call_inapp_sound_status);
        callSoundSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.CALL_SOUND", true));
        callSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.CALL_SOUND", String.valueOf(isChecked));
            }
        });

        RelativeLayout callInAppVibrateLayout = (RelativeLayout) rootView.findViewById(R.id.call_inapp_vibrate_layout);
        callInAppVibrateLayout.setOnClickListener(callVibrateClickListener);

        callVibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_call_inapp_vibrate_status);
        callVibrateSwitch.setChecked(getStorageService().getBoolean("com.bibimessenger.bibi.CALL_VIBRATE", true));
        callVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Preferences.putString("com.bibimessenger.bibi.CALL_VIBRATE", String.valueOf(isChecked));
            }
        });

        // Call chooser row, with callSoundText as its label.
        RelativeLayout callSoundLayout = (RelativeLayout) rootView.findViewById(R.id.call_sound_layout);
        callSoundLayout.setOnClickListener(callSoundChooseClickListener);
        callSoundText = (TextView) rootView.findViewById(R.id.choosen_callsound_text);

        RelativeLayout showQuickChatDialog = (RelativeLayout) rootView.findViewById(R.id.show_quick_chat_dialog);
        showQuickChatDialog.setOnClickListener(quickDialogClickListener);
        quickDialogSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_quick_dialog);
        // The value falls back in two steps: first the stored value, then the configuration
        // service value for the same key, and then false.
        quickDialogSwitch.setChecked(getStorageService().getBoolean(AppConstants.quickChatEnableKey, getConfigurationService().getBoolean(AppConstants.quickChatEnableKey, false)));
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the on direction is forced. Turning quick chat on turns previews on, and
                // turning it off leaves previews as they are. Setting previews on runs their
                // listener, which only stores SHOW_PREVIEW as true, so the two listeners do not
                // call each other in a loop.
                if (isChecked) {
                    showPreviewSwitch.setChecked(isChecked);
                }
                Preferences.putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
                // Called after the new value is stored, in both the on and the off case.
                NotificationEngine.getInstance().getNotificationService().refresh();
            }
        });

        RelativeLayout showJointNotificationLayout = (RelativeLayout) rootView.findViewById(R.id.show_join_notification);
        joinNotificationSwitch = (SwitchCompat) rootView.findViewById(R.id.check_box_join_notification);
        TextView juinNotificationTextView = (TextView) rootView.findViewById(R.id.juin_notification_textview);
        ViewUtils.setupTextView(juinNotificationTextView);
        // The row and its listeners exist only in this branch. Otherwise the row is GONE and the
        // switch keeps the state the layout gives it.
        if (joinNotificationEnabled) {
            showJointNotificationLayout.setVisibility(View.VISIBLE);
            // The default here is joinNotificationEnabled, which is always true inside this
            // branch.
            joinNotificationSwitch.setChecked(getStorageService().getBoolean(AppConstants.joinPushKey, joinNotificationEnabled));
            showJointNotificationLayout.setOnClickListener(joinNotificationClickListener);
            joinNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Each change of the switch stores the value and queues the server update.
                    saveJoinNotification(isChecked);
                }
            });
        } else {
            showJointNotificationLayout.setVisibility(View.GONE);
        }

        RelativeLayout resetLayout = (RelativeLayout) rootView.findViewById(R.id.reset_notification_layout);
        resetLayout.setOnClickListener(resetClickListener);

        // The labels are filled last because their TextViews are found above. Calling these
        // loaders earlier would reach null label fields.
        loadCallSoundType();
        loadMessageSoundType();
        loadGroupSoundType();
        ScreenHelper.getInstance().update(getActivity());

        return rootView;
    }

    /**
     * Reads MESSAGE_SOUND_TYPE with false as the default. Nothing stored means the app sound
     * label, and true means phone_default_text.
     */
    private void loadMessageSoundType() {
        messageSoundIsDefault = ZangiEngine.getInstance().getStorageService().getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", false);
        if (messageSoundIsDefault) {
            messageSoundText.setText(getString(R.string.phone_default_text));
        } else {
            messageSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Same as loadMessageSoundType for GROUP_SOUND_TYPE, also with false as the default.
     */
    private void loadGroupSoundType() {
        groupSoundIsDefault = ZangiEngine.getInstance().getStorageService().getBoolean("com.bibimessenger.bibi.GROUP_SOUND_TYPE", false);
        if (groupSoundIsDefault) {
            groupSoundText.setText(getString(R.string.phone_default_text));
        } else {
            groupSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Unlike the message and group loaders, this one reads through Preferences.getBoolean with a
     * default of true. So with nothing stored the call label shows phone_default_text, and
     * showCallSoundDialog checks the matching entry because it uses the same default.
     */
    private void loadCallSoundType() {
        callSoundIsDefault = Preferences.getBoolean("com.bibimessenger.bibi.CALL_SOUND_TYPE", true);
        if (callSoundIsDefault) {
            callSoundText.setText(getString(R.string.phone_default_text));
        } else {
            callSoundText.setText(getString(R.string.titel_zangi));
        }
    }

    /**
     * Stores the value locally first, on the calling thread, then sends it to StickerWebService on
     * the application's main task executor. An exception there is only logged with its message, so
     * the local value stays as set even if the server call fails. Callers are the join switch
     * listener, the join row and resetToDefaults.
     */
    private void saveJoinNotification(final boolean enabled) {
        Preferences.putString(AppConstants.joinPushKey, String.valueOf(enabled));
        // doInBackground keeps the network call off the UI thread, and the task returns nothing to
        // act on.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    StickerWebService.getInstance().setJoinNotification(enabled);
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }
        }.executeOnExecutor(ZangiApplication.getMainTaskExecutor());
    }

    /**
     * Runs only from resetConfirmListener, after the user confirms. Most switches are set to true
     * and their keys are also written directly, because setChecked runs a listener only when the
     * state actually changes. Messages and groups return to the app sound (false) and calls to the
     * phone default (true), the same defaults the loaders use.
     */
    private void resetToDefaults() {
        //Preview
        showPreviewSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.SHOW_PREVIEW", String.valueOf(true));

        //Messages
        chatSoundSwitch.setChecked(true);
        // chatSoundSwitch, set just above, gets no direct write. Its CHAT_SOUND key changes only
        // through the switch listener, which runs only if the switch was off.
        messageSoundSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND", String.valueOf(true));
        messageVibrateSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.MESSAGE_VIBRATE", String.valueOf(true));
        // False means the app sound, as in the message dialog, where entry 0 stores false.
        Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", String.valueOf(false));
        messageSoundIsDefault = false;
        // This is the same label loadMessageSoundType picks for false.
        messageSoundText.setText(R.string.titel_zangi);

        //Group
        groupSoundSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND", String.valueOf(true));
        groupVibrateSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.GROUP_VIBRATE", String.valueOf(true));
        Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND_TYPE", String.valueOf(false));
        groupSoundIsDefault = false;
        groupSoundText.setText(R.string.titel_zangi);

        //Calls
        callSoundSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.CALL_SOUND", String.valueOf(true));
        callVibrateSwitch.setChecked(true);
        Preferences.putString("com.bibimessenger.bibi.CALL_VIBRATE", String.valueOf(true));
        // Calls go back to the phone default, unlike messages and groups.
        Preferences.putString("com.bibimessenger.bibi.CALL_SOUND_TYPE", String.valueOf(true));
        callSoundIsDefault = true;
        callSoundText.setText(R.string.phone_default_text);

        //Quick chat notification
        quickDialogSwitch.setChecked(true);
        // Previews were already set to true above, so the quick-chat listener's own setChecked on
        // previews changes nothing. Refresh is called here even when quick chat was already on and
        // its listener did not run.
        Preferences.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
        NotificationEngine.getInstance().getNotificationService().refresh();

        //Join Notification, only where its row is shown. Turning the switch on tells the server
        // through its listener, so the server is told here only when the switch was on already.
        if (joinNotificationEnabled) {
            if (joinNotificationSwitch.isChecked()) {
                // Turning on an already checked switch runs no listener, so the server is told
                // directly.
                saveJoinNotification(true);
            }
            joinNotificationSwitch.setChecked(true);
        }
    }

    /**
     * The current flag marks which of the two entries is checked. The key must be one of the
     * three sound type keys; any other value shows no dialog.
     */
    private void showSoundChooser(final boolean soundTypeIsDefault, final int titleRes, final String soundTypeKey) {
        String zangiSoundStr = getString(R.string.zangi_sound_text);
        String defaultSoundStr = getString(R.string.phone_default_sound_text);

        final List<SoundModeItem> modeSoundList = new ArrayList<>();

        // Entry 0 is the app sound and entry 1 the phone default, the same order the three dialogs
        // use for which.
        if (soundTypeIsDefault) {
            modeSoundList.add(new SoundModeItem(zangiSoundStr, false));
            modeSoundList.add(new SoundModeItem(defaultSoundStr, true));
        } else {
            modeSoundList.add(new SoundModeItem(zangiSoundStr, true));
            modeSoundList.add(new SoundModeItem(defaultSoundStr, false));
        }

        // The key strings must match the keys used by the load methods and the dialogs exactly,
        // or the chooser silently does nothing.
        switch (soundTypeKey) {
            case "com.bibimessenger.bibi.MESSAGE_SOUND_TYPE":
                showMessageSoundDialog(modeSoundList, titleRes);
                break;
            case "com.bibimessenger.bibi.GROUP_SOUND_TYPE":
                showGroupSoundDialog(modeSoundList, titleRes);
                break;
            case "com.bibimessenger.bibi.CALL_SOUND_TYPE":
                showCallSoundDialog(modeSoundList, titleRes);
                break;
            default:
                break;
        }

    }

    /**
     * Checks entry 1 (phone default) when CALL_SOUND_TYPE is true, read with a default of true,
     * and entry 0 otherwise. For example, with nothing stored, selected is 1. The pick is handled
     * by onCallSoundChosen.
     */
    private void showCallSoundDialog(List<SoundModeItem> modeSoundList, int titleRes) {
        AlertDialog.Builder dialogBuilder = DialogUtils.getAlertDialogBuilder(this.getActivity());
        dialogBuilder.setTitle(titleRes);
        dialogBuilder.setCancelable(true);
        int selected = 0;
        if (Preferences.getBoolean("com.bibimessenger.bibi.CALL_SOUND_TYPE", true)) {
            selected = 1;
        } else {
            selected = 0;
        }

        // The item order fixes the meaning of which in onCallSoundChosen: 0 is the app sound label
        // and 1 is phone_default_text.
        dialogBuilder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, selected, (dialog, which) -> NotificationSettingsFragment.this.onCallSoundChosen(dialog, which));
        AlertDialog singleModesDialog = dialogBuilder.create();
        singleModesDialog.setCanceledOnTouchOutside(true);
        singleModesDialog.show();
        // The height WRAP_CONTENT makes the dialog only as tall as its two choices.
        singleModesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * which 0 stores false and shows the app sound label, and any other index (here only 1) stores
     * true and shows the phone default label. The flag is updated so the next chooser click starts
     * from the new state. Dismissing after the pick lets one tap both choose and close.
     */
    private void onCallSoundChosen(final DialogInterface dialog, final int which) {
        if (which == 0) {
            Preferences.putString("com.bibimessenger.bibi.CALL_SOUND_TYPE", String.valueOf(false));
            callSoundIsDefault = false;
            callSoundText.setText(getString(R.string.titel_zangi));
        } else {
            Preferences.putString("com.bibimessenger.bibi.CALL_SOUND_TYPE", String.valueOf(true));
            callSoundIsDefault = true;
            callSoundText.setText(getString(R.string.phone_default_text));
        }

        dialog.dismiss();
    }

    /**
     * Same flow as the call dialog, but MESSAGE_SOUND_TYPE is read with a default of false, so
     * with nothing stored entry 0, the app sound, is checked.
     */
    private void showMessageSoundDialog(List<SoundModeItem> modeSoundList, int titleRes) {
        AlertDialog.Builder dialogBuilder = DialogUtils.getAlertDialogBuilder(this.getActivity());
        dialogBuilder.setTitle(titleRes);
        dialogBuilder.setCancelable(true);
        int selected = 0;
        if (Preferences.getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", false)) {
            selected = 1;
        } else {
            selected = 0;
        }

        dialogBuilder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which 0 means the app sound and stores false, while 1 means the phone default
                // and stores true. messageSoundIsDefault and the label change with it.
                if (which == 0) {
                    Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", String.valueOf(false));
                    messageSoundIsDefault = false;
                    messageSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", String.valueOf(true));
                    messageSoundIsDefault = true;
                    messageSoundText.setText(getString(R.string.phone_default_text));
                }

                dialog.dismiss();
            }
        });

        AlertDialog singleModesDialog = dialogBuilder.create();
        singleModesDialog.setCanceledOnTouchOutside(true);
        singleModesDialog.show();
        singleModesDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same flow for GROUP_SOUND_TYPE, also with a default of false.
     */
    private void showGroupSoundDialog(List<SoundModeItem> modeSoundList, int titleRes) {
        AlertDialog.Builder dialogBuilder = DialogUtils.getAlertDialogBuilder(this.getActivity());
        dialogBuilder.setTitle(titleRes);
        dialogBuilder.setCancelable(true);
        int selected = 0;
        if (Preferences.getBoolean("com.bibimessenger.bibi.GROUP_SOUND_TYPE", false)) {
            selected = 1;
        } else {
            selected = 0;
        }
        dialogBuilder.setSingleChoiceItems(new CharSequence[]{getString(R.string.titel_zangi), getString(R.string.phone_default_text)}, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As in the message dialog, 0 stores false and 1 stores true, and
                // groupSoundIsDefault and groupSoundText follow.
                if (which == 0) {
                    Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND_TYPE", String.valueOf(false));
                    groupSoundIsDefault = false;
                    groupSoundText.setText(getString(R.string.titel_zangi));
                } else {
                    Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND_TYPE", String.valueOf(true));
                    groupSoundIsDefault = true;
                    groupSoundText.setText(getString(R.string.phone_default_text));
                }

                dialog.dismiss();
            }
        });

        AlertDialog singleModesDialog = dialogBuilder.create();
        singleModesDialog.setCanceledOnTouchOutside(true);
        singleModesDialog.show();
    }

    /**
     * The row click flips the switch. setChecked also runs the switch listener, so SHOW_PREVIEW is
     * written twice with the same value. Turning previews off from the row also turns quick chat
     * off through that listener.
     */
    View.OnClickListener showPreviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (showPreviewSwitch.isChecked()) {
                showPreviewSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.SHOW_PREVIEW", String.valueOf(false));
            } else {
                showPreviewSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.SHOW_PREVIEW", String.valueOf(true));
            }
        }
    };

    /**
     * Row toggle for MESSAGE_SOUND. The switch listener writes the same value again when
     * setChecked changes the state.
     */
    View.OnClickListener messageSoundLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (messageSoundSwitch.isChecked()) {
                messageSoundSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND", String.valueOf(false));
            } else {
                messageSoundSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.MESSAGE_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Row toggle for CHAT_SOUND, in the same pattern as the other rows.
     */
    View.OnClickListener chatSoundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (chatSoundSwitch.isChecked()) {
                chatSoundSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.CHAT_SOUND", String.valueOf(false));
            } else {
                chatSoundSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.CHAT_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Row toggle for MESSAGE_VIBRATE.
     */
    View.OnClickListener messageVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (messageVibrateSwitch.isChecked()) {
                messageVibrateSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.MESSAGE_VIBRATE", String.valueOf(false));
            } else {
                messageVibrateSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.MESSAGE_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Passes the current flag, the dialog title and the key that picks the message dialog in
     * showSoundChooser's switch.
     */
    View.OnClickListener messageSoundChooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NotificationSettingsFragment.this.showSoundChooser(messageSoundIsDefault, R.string.message_sound_text, "com.bibimessenger.bibi.MESSAGE_SOUND_TYPE");
        }
    };


    /**
     * Row toggle for GROUP_SOUND.
     */
    View.OnClickListener groupSoundLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (groupSoundSwitch.isChecked()) {
                groupSoundSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND", String.valueOf(false));
            } else {
                groupSoundSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.GROUP_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Row toggle for GROUP_VIBRATE.
     */
    View.OnClickListener groupVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (groupVibrateSwitch.isChecked()) {
                groupVibrateSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.GROUP_VIBRATE", String.valueOf(false));
            } else {
                groupVibrateSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.GROUP_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the group chooser with groupSoundIsDefault and the GROUP_SOUND_TYPE key.
     */
    View.OnClickListener groupSoundChooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NotificationSettingsFragment.this.showSoundChooser(groupSoundIsDefault, R.string.group_sound_text, "com.bibimessenger.bibi.GROUP_SOUND_TYPE");
        }
    };


    /**
     * Row toggle for CALL_SOUND.
     */
    View.OnClickListener callSoundLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callSoundSwitch.isChecked()) {
                callSoundSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.CALL_SOUND", String.valueOf(false));
            } else {
                callSoundSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.CALL_SOUND", String.valueOf(true));
            }
        }
    };

    /**
     * Row toggle for CALL_VIBRATE.
     */
    View.OnClickListener callVibrateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (callVibrateSwitch.isChecked()) {
                callVibrateSwitch.setChecked(false);
                Preferences.putString("com.bibimessenger.bibi.CALL_VIBRATE", String.valueOf(false));
            } else {
                callVibrateSwitch.setChecked(true);
                Preferences.putString("com.bibimessenger.bibi.CALL_VIBRATE", String.valueOf(true));
            }
        }
    };

    /**
     * Opens the call chooser with callSoundIsDefault and the CALL_SOUND_TYPE key.
     */
    View.OnClickListener callSoundChooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NotificationSettingsFragment.this.showSoundChooser(callSoundIsDefault, R.string.call_sound_text, "com.bibimessenger.bibi.CALL_SOUND_TYPE");
        }
    };


    /**
     * The row path calls refresh itself, as the switch listener does.
     */
    View.OnClickListener quickDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Turning quick chat on here also runs the switch listener, which turns previews on as
            // well.
            if (quickDialogSwitch.isChecked()) {
                quickDialogSwitch.setChecked(false);
                Preferences.putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                NotificationEngine.getInstance().getNotificationService().refresh();
            } else {
                quickDialogSwitch.setChecked(true);
                Preferences.putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                NotificationEngine.getInstance().getNotificationService().refresh();
            }
        }
    };

    /**
     * Row path for join notifications. It is attached only when joinNotificationEnabled is true,
     * so the switch and its listener are set up whenever it runs.
     */
    View.OnClickListener joinNotificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (joinNotificationSwitch.isChecked()) {
                joinNotificationSwitch.setChecked(false);
                saveJoinNotification(false);
            } else {
                joinNotificationSwitch.setChecked(true);
                saveJoinNotification(true);
            }
        }
    };

    /**
     * Only asks for confirmation. The reset itself runs through resetConfirmListener.
     */
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogUtils.showConfirmDialog(NotificationSettingsFragment.this.getContext(), R.string.titel_zangi, R.string.confirm_reset_settings_text, R.string.reset_button_text, R.string.cancel, resetConfirmListener, resetCancelListener, true);
        }
    };

    /**
     * Runs the reset and does nothing with the dialog or the button index passed in.
     */
    DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            NotificationSettingsFragment.this.resetToDefaults();
        }
    };

    /**
     * Cancelling changes no setting.
     */
    DialogInterface.OnClickListener resetCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };
}
