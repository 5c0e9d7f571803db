/*
 * Reads incoming SMS broadcasts and republishes their text inside the app's own package. Each PDU
 * is turned into an SmsMessage. Any body that contains the keyword, in any letter case, has its
 * first standalone four-digit number sent as a pin-code broadcast, and every non-null body is also
 * sent as a generic text broadcast. Any exception, such as a missing pdus extra, silently ends
 * processing of that SMS.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.helpers.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    // Each PDU is handled on its own, so a message split into several parts
                    // produces one generic broadcast per part, and the pin is found only if it
                    // lies in a part that also contains the keyword.
                    final SmsMessage[] messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        messages[i].getOriginatingAddress();
                        String body = messages[i].getMessageBody();

                        // extract a 4-digit pin code from messages sent by the app
                        if (body != null && body.toLowerCase().contains("bibi")) {
                            // \b on both sides needs exactly four digits standing alone. "code
                            // 1234 ok" matches 1234, but "12345" and "a1234" do not match, because
                            // the extra digit or letter is a word character that touches the
                            // digits.
                            Pattern pattern = Pattern.compile("\\b\\d{4}\\b");
                            Matcher matcher = pattern.matcher(body);
                            // Only the first matching four-digit number is used; later ones in the
                            // same body are ignored.
                            if (matcher.find( )) {
                                int pinCodeIndex = matcher.start();
                                // Equal to matcher.group(), since the match is always four characters
                                // long.
                                String pinCode = body.substring(pinCodeIndex, pinCodeIndex + 4);
                                Intent pinIntentMessage = new Intent("com.bibimessenger.bibi.pin_from_sms_receiver");
                                // setPackage restricts delivery of the broadcast to receivers in
                                // this app's own package.
                                pinIntentMessage.setPackage(context.getPackageName());
                                pinIntentMessage.putExtra(AppConstants.pinCodeFromSmsAction, pinCode);
                                context.sendBroadcast(pinIntentMessage);
                            }
                        }
                        // The generic broadcast is sent for every non-null body, including bodies
                        // that already produced a pin broadcast.
                        if (body != null) {
                            Intent genericIntentMessage = new Intent("com.bibimessenger.bibi.generic_sms_receiver");
                            genericIntentMessage.setPackage(context.getPackageName());
                            genericIntentMessage.putExtra("com.bibimessenger.bibi.generic_sms_text", body);
                            context.sendBroadcast(genericIntentMessage);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
