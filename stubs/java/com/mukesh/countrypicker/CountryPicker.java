/*
 * Stand-in for the country picker library (com.mukesh.countrypicker), which is not served here:
 * a dialog listing the given countries with their dial codes; a tap tells the listener.
 */
package com.mukesh.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {
    private List<Country> countries = new ArrayList<>();
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString("dialogTitle", dialogTitle);
        picker.setArguments(arguments);
        return picker;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = countries;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] items = new String[countries.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = countries.get(i).getName() + " (" + countries.get(i).getDialCode() + ")";
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString("dialogTitle"))
                .setItems(items, (dialog, which) -> {
                    Country country = countries.get(which);
                    // The flag resource id is always 0 in this stub, unlike the library, which
                    // passes the chosen country's flag drawable.
                    if (listener != null)
                        listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), 0);
                })
                .create();
    }
}
