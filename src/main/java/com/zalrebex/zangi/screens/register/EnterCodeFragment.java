/*
 * Shows the number the code was sent to and takes the code either from the field or from a
 * broadcast. It sends the number and code to StickerWebService.verifyCode on the app executor. The
 * result comes back on the main handler: a password hands over to RegistrationActivity.registered;
 * otherwise the message line tells a refused code apart from a failed connection. The number
 * travels in the fragment's arguments, which are set only by newInstance.
 */
package com.zalrebex.zangi.screens.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.services.impl.StickerWebService;

import java.io.IOException;

/**
 * The registration step after the number: the verification code, typed or taken from the SMS
 * (SmsListener's "com.bibimessenger.bibi.pin_from_sms_receiver"). A refused code keeps this step
 * with a message.
 */
public class EnterCodeFragment extends Fragment {

    private static final String NUMBER_KEY = "number";

    private EditText codeEdit;
    private TextView messageText;
    private final BroadcastReceiver pinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A code from the broadcast is verified at once, with no tap needed.
            codeEdit.setText(intent.getStringExtra(AppConstants.pinCodeFromSmsAction));
            verify();
        }
    };

    static EnterCodeFragment newInstance(String number) {
        EnterCodeFragment fragment = new EnterCodeFragment();
        Bundle arguments = new Bundle();
        // The fragment manager keeps arguments across recreation, so getNumber still works after a
        // configuration change.
        arguments.putString(NUMBER_KEY, number);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_code, container, false);
        ((TextView) view.findViewById(R.id.sent_text)).setText(getString(R.string.registration_code_sent, getNumber()));
        codeEdit = view.findViewById(R.id.code_edit);
        messageText = view.findViewById(R.id.message_text);
        view.findViewById(R.id.verify_button).setOnClickListener(v -> verify());
        // This is paired with the unregister in onDestroyView. While this view exists, an incoming
        // code triggers verify.
        getActivity().registerReceiver(pinReceiver, new IntentFilter("com.bibimessenger.bibi.pin_from_sms_receiver"));
        return view;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(pinReceiver);
        super.onDestroyView();
    }

    private String getNumber() {
        return getArguments().getString(NUMBER_KEY);
    }

    private void verify() {
        final String number = getNumber();
        // The code is read on the main thread before the background task starts, so the field is
        // never touched off that thread.
        final String code = codeEdit.getText().toString();
        messageText.setText("");
        ZangiApplication.getAppExecutor().execute(() -> {
            String password;
            boolean connected = true;
            try {
                // Reaching the server but getting null means the code was refused, while an
                // IOException means the server was not reached. The two flags keep these cases
                // apart for the message below.
                password = StickerWebService.getInstance().verifyCode(number, code);
            } catch (IOException e) {
                password = null;
                connected = false;
            }
            final String identityPassword = password;
            final boolean reached = connected;
            ZangiApplication.getMainHandler().post(() -> {
                // The fragment may have been removed while the request ran. In that case
                // getActivity can be null, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                if (identityPassword != null) {
                    ((RegistrationActivity) getActivity()).registered(number, identityPassword);
                } else {
                    messageText.setText(reached ? R.string.registration_wrong_code : R.string.not_connected_system_error);
                }
            });
        });
    }
}
