/*
 * Stand-in for the country picker library (com.mukesh.countrypicker), which is not served here:
 * a country with its dial code, with only the calls that this app makes. Dial codes come from
 * libphonenumber.
 */
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class Country {
    private final String code;
    private final String name;
    private final String dialCode;

    public Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    /**
     * The country of the SIM card, or null when there is none.
     */
    public static Country getCountryFromSIM(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
        if (region == null || region.isEmpty())
            return null;
        region = region.toUpperCase(Locale.ROOT);
        return new Country(region, new Locale("", region).getDisplayCountry(),
                "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(region));
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }
}
