package com.zalrebex.zangi.screens.sms;

import android.app.Activity;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

/**
 * Checks made before messages are sent to a number.
 */
public class SmsHelper {

    /** Whether messages can be sent to the (normalized) number: not to a blocked one. */
    public static boolean checkNumber(String number, Activity activity) {
        return ZangiEngine.getInstance().getBlockService().getBlockNumber(number) == null;
    }

    /**
     * Whether the number belongs to a user of the app, so that it can be chosen as a target: a
     * stored number marked as a user's, a user name, or the number of a chat.
     */
    public static boolean checkZangi(String number, Activity activity) {
        if (number == null) {
            return false;
        }
        ZangiNumber stored = ZangiEngine.getInstance().getContactService().getZangiNumber(number);
        return stored != null && stored.isZangi() || PhoneNumberUtils.isZangiNumber(number)
                || ZangiEngine.getInstance().getMessagingService().hasChat(number);
    }
}
