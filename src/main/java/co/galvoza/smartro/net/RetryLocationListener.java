/*
 * Handles OK on the permission dialog after an ordinary denial by asking for the permission again.
 */
package co.galvoza.smartro.net;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class RetryLocationListener implements MaterialDialog.SingleButtonCallback {
    final LocationActivity activity;

    RetryLocationListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick (MaterialDialog dialog, DialogAction which) {
        // The answer comes back through onRequestPermissionsResult.
        activity.requestLocationPermission();
    }
}
