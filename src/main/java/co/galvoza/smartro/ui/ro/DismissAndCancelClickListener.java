/*
 * Dialog button callback that cancels every request queued under the dashboard's TAG through the
 * application singleton, then dismisses the dialog whose button was pressed.
 */
package co.galvoza.smartro.ui.ro;

import co.galvoza.smartro.SmartROApp;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DismissAndCancelClickListener implements MaterialDialog.SingleButtonCallback {
    final DashboardActivity activity;

    DismissAndCancelClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SmartROApp.getInstance().cancelAll(DashboardActivity.TAG);
        dialog.dismiss();
    }
}
