/*
 * Bottom sheet with a phone keypad for use during a call. Each key press is reported to the keypad
 * service, inserted at the cursor of a number field that cannot take focus, and sent as a DTMF
 * tone on the current AV session when one exists. The hang-up button uses the listener passed to
 * setHangUpListener, and the close button dismisses the sheet.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.utils.KeypadUtils;
import com.bibimessenger.bibi.R;

public class DialerKeypadSheet extends BottomSheetDialogFragment {
    private View.OnClickListener hangUpListener;

    /**
     * Must be called before onCreateView, which attaches the listener to the hang-up button once;
     * a later call does not reach a button that has already been built.
     */
    public void setHangUpListener(View.OnClickListener hangUpListener) {
        this.hangUpListener = hangUpListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keypad_bottom_sheet_layout, container, false);
        numberField = (EditText) view.findViewById(R.id.screen_tab_dialer_editText_number);
        // Focus is disabled in both modes, so digits enter the field only through the keypad
        // buttons.
        numberField.setFocusable(false);
        numberField.setFocusableInTouchMode(false);
        closeButton = (ImageView) view.findViewById(R.id.close_keypad);
        // Each button gets its digit, its letters and a numeric code, and keypadListener expects
        // that code back as the view's tag.
        KeypadUtils.setupKeypadButton(view, R.id.button0, "0", "+", 0, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button1, "1", "", 1, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button2, "2", "ABC", 2, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button3, "3", "DEF", 3, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button4, "4", "GHI", 4, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button5, "5", "JKL", 5, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button6, "6", "MNO", 6, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button7, "7", "PQRS", 7, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button8, "8", "TUV", 8, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button9, "9", "WXYZ", 9, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button_shape, "#", "", 11, keypadListener);
        KeypadUtils.setupKeypadButton(view, R.id.button_star, "*", "", 10, keypadListener);

        ImageView hangButton = (ImageView) view.findViewById(R.id.view_call_trying_imageButton_hang);
        hangButton.setOnClickListener(hangUpListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }


    /**
     * Inserts key at the cursor and moves the cursor just past it. Once the field holds 15
     * characters, further keys are dropped: a 14-character number grows to 15, and the next press
     * is ignored.
     */
    private void insertDigit(String key) {

        int index = numberField.getSelectionStart();
        StringBuilder sb = new StringBuilder(numberField.getText().toString());

        if (numberField.length() < 15) {
            sb.insert(index, key);
            numberField.setText(sb.toString());
            numberField.setSelection(index + 1);
        }

    }

    private ImageView closeButton;
    private EditText numberField;

    private final View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // The tag is parsed as an integer, so every button using this listener must carry a
            // numeric tag, or parseInt throws.
            int digit = Integer.parseInt(view.getTag().toString());
            // The keypad service receives the raw code before it is mapped to a character.
            NotificationEngine.getInstance().getKeypadService().onDigitPressed(digit);
            // tag 10 is the star key, 11 the hash key
            String key;
            if (digit == 10) {
                key = "*";
            } else if (digit == 11) {
                key = "#";
            } else {
                key = Integer.toString(digit);
            }
            insertDigit(key);

            // DTMF is sent only while a current session exists; without one, the digit is still
            // inserted into the field.
            if (AvSession.getCurrentSession() != null) {
                AvSession.getCurrentSession().sendDtmf(key);
            }
        }
    };
}
