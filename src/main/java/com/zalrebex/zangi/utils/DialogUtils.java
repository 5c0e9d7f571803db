package com.zalrebex.zangi.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.bibimessenger.bibi.R;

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
        int color = dialog.getContext().getResources().getColor(R.color.app_main_color);
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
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
    public static void showNumberDialog(android.app.Activity activity, com.zalrebex.zangi.screens.contacts.ContactInfoFragment screen, String number) {
        // TODO(contact-info)
    }

    /** A title, a message and two buttons; the last argument says whether it can be cancelled. */
    public static AlertDialog showConfirmDialog(Context context, int titleRes, int messageRes, int positiveRes, int negativeRes,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog dialog = createBuilder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, positiveListener)
                .setNegativeButton(negativeRes, negativeListener)
                .setCancelable(cancelable)
                .show();
        applyStyle(dialog);
        return dialog;
    }
}
