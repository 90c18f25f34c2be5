/*
 * Handles Yes on the location sharing dialog by opening the system location settings screen.
 */
package co.galvoza.smartro.net;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class LocationSettingsListener implements MaterialDialog.SingleButtonCallback {
    final LocationActivity activity;

    LocationSettingsListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick (MaterialDialog dialog, DialogAction which) {
        // Started without asking for a result; LocationActivity checks the providers again in its
        // next onStart.
        activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
