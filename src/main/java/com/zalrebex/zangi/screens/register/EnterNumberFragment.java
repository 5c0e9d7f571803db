/*
 * Shows the number field, filled in from the configuration when a last number is stored. On send,
 * it normalizes the number with PhoneNumberUtils.getCountryCode() before asking StickerWebService
 * to text a code. The request runs on the app executor, and its result returns on the main
 * handler. From there it either moves to the code step through RegistrationActivity.codeSent or
 * shows a connection error.
 */
package com.zalrebex.zangi.screens.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.services.impl.StickerWebService;

import java.io.IOException;

/**
 * The registration step ENTER_USER_ID: the phone number, which the server is asked to text a code
 * to. After a sign-out the last number is already filled in.
 */
public class EnterNumberFragment extends Fragment {

    private EditText numberEdit;
    private TextView messageText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_number, container, false);
        ((RegistrationActivityHost) getActivity()).setToolbarVisibility(true);
        numberEdit = view.findViewById(R.id.number_edit);
        messageText = view.findViewById(R.id.message_text);
        String lastNumber = NotificationEngine.getInstance().getConfigurationService()
                .getString("LAST_IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "");
        // A leading plus is added to the stored value. An empty string, the default, leaves the
        // field blank.
        if (!lastNumber.isEmpty()) {
            numberEdit.setText("+" + lastNumber);
        }
        view.findViewById(R.id.send_button).setOnClickListener(v -> send());
        return view;
    }

    private void send() {
        final String number = PhoneNumberUtils.normalizeNumber(numberEdit.getText().toString(),
                PhoneNumberUtils.getCountryCode(), false);
        // A null result means the text could not be normalized, so no request is sent.
        if (number == null) {
            messageText.setText(R.string.invalid_number);
            return;
        }
        messageText.setText("");
        ZangiApplication.getAppExecutor().execute(() -> {
            boolean sent;
            try {
                // A false return and an IOException both end in the same system-error message.
                sent = StickerWebService.getInstance().requestVerificationCode(number);
            } catch (IOException e) {
                sent = false;
            }
            final boolean codeSent = sent;
            ZangiApplication.getMainHandler().post(() -> {
                // The result is dropped once the fragment is no longer attached, since getActivity
                // can then be null.
                if (!isAdded()) {
                    return;
                }
                if (codeSent) {
                    ((RegistrationActivity) getActivity()).codeSent(number);
                } else {
                    messageText.setText(R.string.not_connected_system_error);
                }
            });
        });
    }
}
