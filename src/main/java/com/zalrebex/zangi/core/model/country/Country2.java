package com.zalrebex.zangi.core.model.country;

/**
 * A country as the common storage lists it: region code, name and phone calling code.
 */
public class Country2 {

    private String regionCode;
    private String name;
    private int phoneCode;

    public Country2() {
    }

    public Country2(String regionCode, String name, int phoneCode) {
        this.regionCode = regionCode;
        this.name = name;
        this.phoneCode = phoneCode;
    }

    /** The two-letter region code, e.g. "AM". */
    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The calling code, e.g. 374. */
    public int getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(int phoneCode) {
        this.phoneCode = phoneCode;
    }
}
