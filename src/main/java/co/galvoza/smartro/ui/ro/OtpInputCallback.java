/*
 * Handles the OTP typed into the service dialog. An empty input sets an error on the field. Any
 * other input sends a session-authenticated GET that verifies the OTP for the device. The success
 * and error listeners both receive the dialog and restore or close it.
 */
package co.galvoza.smartro.ui.ro;

import android.net.Uri;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.SessionRequest;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;

class OtpInputCallback implements MaterialDialog.InputCallback {
    final DashboardActivity activity;

    OtpInputCallback(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        String OTP = input.toString();
        // The check is on the raw text, so an input of only spaces is not treated as empty and is
        // sent.
        if (OTP.isEmpty()) {
            dialog.getInputEditText().setError(activity.getText(R.string.dialog_service_pass_empty_err));
        } else {
            // Only the OTP is URI-encoded; the device id is inserted into the query string as it
            // is.
            String requestURL = String.format("https://backend.example/app/things/verifyService?udid=%s&otp=%s",
                    activity.device.getDeviceId(), Uri.encode(OTP));

            // The session id falls back to an empty string when no "user_session_id" preference is
            // stored.
            SessionRequest verifyOTPRequest = new SessionRequest(
                    Request.Method.GET,
                    requestURL,
                    activity.preferences.getString("user_session_id", ""),
                    new VerifyOtpSuccessListener(this, dialog),
                    new VerifyOtpErrorListener(this, dialog)
            );
            // The button shows a verifying label and is disabled so that repeated clicks cannot
            // queue duplicate requests; VerifyOtpErrorListener re-enables it.
            dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.dialog_service_verify_hint);
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            // Queuing under DashboardActivity.TAG lets the cancel listeners' cancelAll(TAG) abort
            // this request.
            SmartROApp.getInstance().addToRequestQueue(verifyOTPRequest, DashboardActivity.TAG);
        }
    }
}
