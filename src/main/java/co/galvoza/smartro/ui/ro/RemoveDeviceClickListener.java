/*
 * Reacts to the remove-device button in DeviceSettingsActivity by showing one of two yes/no
 * dialogs, chosen from the device's firmware. A firmware version of 0 or a stack other than "wifi"
 * gets the remove dialog, whose Yes runs RemoveDeviceConfirmListener. A wifi device with nonzero
 * firmware gets the reset dialog, whose Yes runs ResetRoConfirmCallback. Both branches end by
 * attaching the chosen callback and showing the dialog.
 */
package co.galvoza.smartro.ui.ro;

import android.app.ProgressDialog;
import android.support.v4.content.ContextCompat;
import android.view.View;

import co.galvoza.smartro.R;

import com.afollestad.materialdialogs.MaterialDialog;

class RemoveDeviceClickListener implements View.OnClickListener {

    final DeviceSettingsActivity activity;

    RemoveDeviceClickListener(DeviceSettingsActivity settingsActivity) {
        activity = settingsActivity;
    }

    @Override
    public void onClick(View v) {
        MaterialDialog.Builder builder;
        MaterialDialog.SingleButtonCallback clickListener;

        // Example: version 3 with stack "WIFI" takes the reset branch because the comparison
        // ignores case, while version 0 takes the remove branch whatever the stack is.
        if (activity.device.getFirmwareVersion() == 0
                || !activity.device.getFirmwareStack().equalsIgnoreCase("wifi")) {
            // Remove device, confirm with user
            activity.progressDialog = new ProgressDialog(activity);
            // The progress dialog is prepared here but shown only after Yes, by
            // RemoveDeviceConfirmListener, and it cannot be cancelled. The error listener is what
            // dismisses it.
            activity.progressDialog.setMessage("Removing...");
            activity.progressDialog.setCancelable(false);
            builder = new MaterialDialog.Builder(activity);
            builder.title(R.string.ds_remove_paper_dialog_title);
            builder.cancelable(true);
            builder.content(R.string.ds_remove_paper_dialog_msg);
            builder.positiveText(R.string.app_option_yes);
            builder.negativeText(R.string.app_option_no);
            builder.onNegative(new RemoveDeviceCancelListener(this));
            clickListener = new RemoveDeviceConfirmListener(this);
        } else {
            // Reset RO before removing device
            if (!activity.ensureWifiEnabled()) return;
            // This point is reached only when ensureWifiEnabled returned true; otherwise the click
            // ends with no dialog at all.
            builder = new MaterialDialog.Builder(activity);
            builder.title(R.string.ds_reset_dialog_title);
            builder.cancelable(true);
            builder.content(R.string.ds_reset_dialog_msg);
            builder.positiveText(R.string.app_option_yes);
            builder.negativeText(R.string.app_option_no);
            builder.icon(ContextCompat.getDrawable(activity, R.drawable.ic_wifi_tethering_grey_500_48dp));
            builder.onNegative(new NoOpDialogCallback(this));
            clickListener = new ResetRoConfirmCallback(this);
        }
        // Both branches share this step, so the positive callback is the only difference in what
        // Yes does.
        builder.onPositive(clickListener);
        builder.show();
    }
}
