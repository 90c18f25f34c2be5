/*
 * Dialog button callback whose onClick is empty, so a click adds no action beyond what the dialog
 * library itself does.
 */
package co.galvoza.smartro.ui.ro;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class NoOpDialogCallback implements MaterialDialog.SingleButtonCallback {

    final RemoveDeviceClickListener owner;

    NoOpDialogCallback(RemoveDeviceClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {

    }
}
