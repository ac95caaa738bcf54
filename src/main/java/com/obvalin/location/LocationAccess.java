/*
 * Shows an OptionsDialog with the disabled-GPS message. Its positive button opens the system
 * location source settings for a result, and its negative button runs no action.
 */
package com.obvalin.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.OptionsDialog;

/**
 * Asks the user to switch on the device's location, answering with request code 502.
 */
public class LocationAccess {

    public static void showImproveAccuracyDialog(final Activity activity) {
        new OptionsDialog.Builder(activity)
                .message(Restring.getString(activity, R.string.gps_disabled_text))
                .positiveButton(R.string.go_to_settings_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int purpose, Bundle backpack) {
                        // The activity's onActivityResult hears only that the settings screen
                        // returned, not whether location was switched on, so the caller has to
                        // check again.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 502);
                    }

                    @Override
                    public void performNegativeAction(int purpose, Bundle backpack) {
                    }
                })
                .build().show();
    }
}
