/*
 * Handles OK on the permission dialog when location permission was denied for good. It opens this
 * app's system details screen, where the permission can be granted by hand, and shows a toast
 * pointing there.
 */
package co.galvoza.smartro.net;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import co.galvoza.smartro.R;

class AppSettingsClickListener implements MaterialDialog.SingleButtonCallback {
    final LocationActivity activity;

    AppSettingsClickListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick (MaterialDialog dialog, DialogAction which) {
        Intent appInfo = new Intent(android.provider.Settings.
                ACTION_APPLICATION_DETAILS_SETTINGS);
        appInfo.setData(Uri.fromParts("package", activity.getPackageName(),
                null));

        // Request code 101 is the same code LocationActivity uses for its permission request.
        activity.startActivityForResult(appInfo, 101);
        activity.showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);
    }
}
