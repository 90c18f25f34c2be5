/*
 * Runs when the user confirms removal. It queues a POST to the delink endpoint with the stored
 * session id, attaching the success and failure listeners, and shows the activity's progress
 * dialog.
 */
package co.galvoza.smartro.ui.ro;

import co.galvoza.smartro.SmartROApp;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;

class RemoveDeviceConfirmListener implements MaterialDialog.SingleButtonCallback {

    final RemoveDeviceClickListener owner;

    RemoveDeviceConfirmListener(RemoveDeviceClickListener clickListener) {
        owner = clickListener;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction dialogAction) {

        // Remove device
        RemoveDeviceRequest req = new RemoveDeviceRequest(this, Request.Method.POST,
                "https://backend.example/app/things/delinkDevice",
                owner.activity.getAppPreferences().getString("user_session_id", ""),
                new RemoveDeviceResponseListener(this), new RemoveDeviceErrorListener(this));
        SmartROApp.getInstance().addToRequestQueue(req);
        // The dialog is shown after queuing; it stays up until a listener dismisses it, since
        // RemoveDeviceClickListener made it non-cancellable.
        owner.activity.progressDialog.show();
    }
}
