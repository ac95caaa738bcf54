/*
 * Stand-in for the country picker library (com.mukesh.countrypicker), which is not served here:
 * what the picker tells about the chosen country.
 */
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
