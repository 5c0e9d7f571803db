/*
 * Builds the app's alert dialogs and colours their buttons. createBuilder gives a builder with
 * AppDialogTheme, and createAlertDialogBuilder and getAlertDialogBuilder return that same builder.
 * applyStyle sets app_main_color on the positive, negative and neutral buttons, and styleDialog,
 * setDialogButtonsStyle and applyDialogStyle only call it. The two show methods build a dialog
 * with createBuilder, call show() and then applyStyle, so the buttons are coloured only after the
 * dialog exists.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.actions.ContactAction;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragment;

/**
 * The app's alert dialogs: a builder with the app's dialog theme, and the app's colour on the
 * buttons of a dialog once it is shown.
 */
public class DialogUtils {

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.AppDialogTheme);
    }

    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        return createBuilder(context);
    }

    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return createBuilder(context);
    }

    public static void applyStyle(AlertDialog dialog) {
        // The colour is looked up once and then used for all three buttons.
        int color = dialog.getContext().getResources().getColor(R.color.app_main_color);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        // getButton can return null for a kind of button the dialog has no view for, and the check
        // below skips it.
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    public static void styleDialog(AlertDialog dialog) {
        applyStyle(dialog);
    }

    public static void setDialogButtonsStyle(AlertDialog dialog) {
        applyStyle(dialog);
    }

    public static void applyDialogStyle(AlertDialog dialog) {
        applyStyle(dialog);
    }

    /** The actions for one number of the contact that the screen shows. */
    public static void showNumberDialog(Activity activity, final ContactInfoFragment screen, final String number) {
        // This array must stay in the same order as items below, because the click listener
        // indexes it by the tapped row. For example, tapping the second row (which = 1) sends
        // FREE_CALL.
        final ContactAction[] actions = {ContactAction.MESSAGE,
                ContactAction.FREE_CALL, ContactAction.FREE_VIDEO_CALL};
        CharSequence[] items = {activity.getString(R.string.message_from_message), activity.getString(R.string.free_call), activity.getString(R.string.video_call)};
        AlertDialog dialog = createBuilder(activity).setTitle(number).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The number goes back with the action, so the screen knows which of the contact's
                // numbers was chosen.
                screen.onActionSelected(actions[which], number);
            }
        }).show();
        // This runs after show(), because an AlertDialog creates its button views only when it is
        // shown.
        applyStyle(dialog);
    }

    /** A title, a message and two buttons; the last argument says whether it can be cancelled. */
    public static AlertDialog showConfirmDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        // show() creates and displays the dialog in one step. With cancelable false, Back and taps
        // outside do not dismiss it, so the user must press one of the two buttons.
        AlertDialog dialog = createBuilder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, positiveListener)
                .setNegativeButton(negativeRes, negativeListener)
                .setCancelable(cancelable)
                .show();
        applyStyle(dialog);
        // The shown dialog is returned so the caller can dismiss it later.
        return dialog;
    }
}
