package com.zalrebex.zangi.core.services.impl;

import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.zalrebex.zangi.core.model.country.Country2;

import java.util.Locale;

/**
 * The app's common data: the countries, by region code.
 */
public class ZangiCommonStorageService {

    /** The country with this region code ("AM"): its code and its name in the device language. */
    public Country2 getCountryByCode(String regionCode) {
        String code = regionCode.toUpperCase(Locale.ROOT);
        Country2 country = new Country2();
        country.setRegionCode(code);
        country.setName(new Locale("", code).getDisplayCountry());
        country.setPhoneCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(code));
        return country;
    }
}
