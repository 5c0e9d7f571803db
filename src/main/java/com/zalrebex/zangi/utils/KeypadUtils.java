package com.zalrebex.zangi.utils;

import android.view.View;
import android.widget.TextView;

public class KeypadUtils {

    /**
     * Sets up the key with id in root: it shows the digit with its letters under it (a text view
     * key), carries code as its tag, and calls listener when pressed.
     */
    public static void setupKeypadButton(View root, int id, String digit, String letters, int code, View.OnClickListener listener) {
        View key = root.findViewById(id);
        if (key instanceof TextView) {
            ((TextView) key).setText(letters.isEmpty() ? digit : digit + "\n" + letters);
        }
        key.setTag(code);
        key.setOnClickListener(listener);
    }
}
