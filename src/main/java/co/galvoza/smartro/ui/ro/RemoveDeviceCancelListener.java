/*
 * Negative-button callback for the remove-device dialog; its onClick is empty, so choosing No
 * sends no request and changes no state.
 */
package co.galvoza.smartro.ui.ro;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class RemoveDeviceCancelListener implements MaterialDialog.SingleButtonCallback {
    final RemoveDeviceClickListener owner;

    RemoveDeviceCancelListener(RemoveDeviceClickListener clickListener) {
        owner = clickListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {
    }
}
