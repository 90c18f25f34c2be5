/*
 * Handles No on the location sharing dialog by showing the same dialog again, so declining never
 * closes it for good; only cancelling it does.
 */
package co.galvoza.smartro.net;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class LocationDeclineListener implements MaterialDialog.SingleButtonCallback {
    final LocationActivity activity;

    LocationDeclineListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick (MaterialDialog dialog, DialogAction which) {
        activity.showLocationSharingDialog();
    }
}
