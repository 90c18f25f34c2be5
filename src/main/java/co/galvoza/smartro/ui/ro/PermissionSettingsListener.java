package co.galvoza.smartro.ui.ro;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import co.galvoza.smartro.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/*
 * Dialog button callback used by InvoiceActivity's showPermissionRationale(), to take the
 * user to the app settings if permission was permanently denied.
 */
class PermissionSettingsListener implements MaterialDialog.SingleButtonCallback {
    final InvoiceActivity activity;

    PermissionSettingsListener(InvoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Opens this app's own details page in system settings, where a permission denied with
        // "don't ask again" can still be granted.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Uses the code InvoiceActivity passes with its permission requests, so this result also
        // arrives in InvoiceActivity.onActivityResult.
        activity.startActivityForResult(intent, activity.requestCode);
        activity.showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);
    }
}
