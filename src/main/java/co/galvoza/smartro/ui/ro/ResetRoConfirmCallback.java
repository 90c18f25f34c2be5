/*
 * Confirm callback that opens the Wi-Fi RO reset activity for the owner's device. It passes its
 * deviceUdid under "udid", finishes the current activity and starts the reset screen with
 * CLEAR_TOP and NEW_TASK.
 */
package co.galvoza.smartro.ui.ro;

import android.content.Intent;
import android.os.Bundle;

import co.galvoza.smartro.ui.wifi.ResetRoActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ResetRoConfirmCallback implements MaterialDialog.SingleButtonCallback {
    final RemoveDeviceClickListener owner;

    ResetRoConfirmCallback(RemoveDeviceClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        Intent resetIntent = new Intent(this.owner.activity, ResetRoActivity.class);
        Bundle args = new Bundle();
        args.putString("udid", this.owner.activity.deviceUdid);
        resetIntent.putExtras(args);
        resetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // finish() comes before startActivity, so the current screen does not stay beneath the
        // reset flow.
        this.owner.activity.finish();
        this.owner.activity.startActivity(resetIntent);
    }
}
