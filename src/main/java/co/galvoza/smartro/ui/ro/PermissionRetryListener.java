package co.galvoza.smartro.ui.ro;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

/*
 * Dialog button callback used by InvoiceActivity's showPermissionRationale(), to (re)try
 * asking the user for the missing permissions.
 */
class PermissionRetryListener implements MaterialDialog.SingleButtonCallback {
    final InvoiceActivity activity;
    final List permissions;

    PermissionRetryListener(InvoiceActivity activity, List permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // The raw List must hold only Strings, otherwise toArray into a String[] throws
        // ArrayStoreException.
        activity.requestMissingPermissions((String[]) this.permissions.toArray(new String[0]));
    }
}
