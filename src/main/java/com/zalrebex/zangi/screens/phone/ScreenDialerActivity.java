/*
 * Shows a number field with a twelve-key pad and a call button. Each pad press goes to the keypad
 * service, and its symbol is added to the field. The call button hands the whole field to
 * ChatNavigator.startCall and shows a not-connected toast when that returns false.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.navigation.ChatNavigator;
import com.zalrebex.zangi.utils.KeypadUtils;

/**
 * The dialer, opened from the home screen's Recent tab: a number typed on its keypad (or the
 * keyboard) is called through the app.
 */
public class ScreenDialerActivity extends AbstractZangiActivity {

    private EditText numberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dialer);
        numberField = (EditText) findViewById(R.id.screen_tab_dialer_editText_number);
        View root = findViewById(android.R.id.content);
        // Sub-labels are indexed by digit, so button2 gets "2" over "ABC" and button0 gets "+".
        // This array must stay as long as ids.
        String[] letters = {"+", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        int[] ids = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (int digit = 0; digit < ids.length; digit++) {
            KeypadUtils.setupKeypadButton(root, ids[digit], Integer.toString(digit), letters[digit], digit, keyListener);
        }
        // keyListener reads each button's tag back as its code: 0–9 are digits, 10 is star and 11
        // is hash. These codes must match the mapping there.
        KeypadUtils.setupKeypadButton(root, R.id.button_star, "*", "", 10, keyListener);
        KeypadUtils.setupKeypadButton(root, R.id.button_shape, "#", "", 11, keyListener);
        findViewById(R.id.dialer_call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberField.getText().toString();
                // An empty field does nothing, and no toast is shown.
                if (number.length() != 0 && !ChatNavigator.startCall(ScreenDialerActivity.this, number)) {
                    Toast.makeText(ScreenDialerActivity.this, R.string.not_connected, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private final View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int digit = (Integer) view.getTag();
            getEngine().getKeypadService().onDigitPressed(digit);
            // append always adds at the end of the text, wherever the cursor is.
            numberField.append(digit == 10 ? "*" : digit == 11 ? "#" : Integer.toString(digit));
        }
    };
}
