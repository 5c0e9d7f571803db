package com.zalrebex.zangi.core.helpers;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiApplication;

import java.util.Locale;

public class CountryHelper {

    /**
     * The device's region as an upper-case ISO 3166 code ("AM", "US"): the SIM's country, else the
     * network's, else the locale's. Null when none of them is known.
     */
    public static String getDefaultRegionCode() {
        String region = null;
        Context context = ZangiApplication.getContext();
        if (context != null) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null) {
                region = telephony.getSimCountryIso();
                if (TextUtils.isEmpty(region)) {
                    region = telephony.getNetworkCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(region) ? null : region.toUpperCase(Locale.ROOT);
    }
}
