/*
 * Handles a failed OTP verification. It restores the positive button to an enabled Submit and
 * chooses a message: no-internet for connection errors, the raw body for server errors, otherwise
 * the generic server error. The message is set as an error on the OTP field, so the dialog stays
 * open for another try.
 */
package co.galvoza.smartro.ui.ro;

import android.util.Log;

import co.galvoza.smartro.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

class VerifyOtpErrorListener implements Response.ErrorListener {
    final OtpInputCallback owner;
    final MaterialDialog dialog;

    VerifyOtpErrorListener(OtpInputCallback owner, MaterialDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // This undoes the disabled "verifying" state that OtpInputCallback set before queuing the
        // request.
        dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.app_option_submit);
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);

        CharSequence errorMessage = owner.activity.getText(R.string.app_server_error);
        // Only NoConnectionError gets the no-internet text; a timeout falls through to the generic
        // server error.
        if (volleyError instanceof NoConnectionError) {
            errorMessage = owner.activity.getText(R.string.app_no_internet);
        } else if (volleyError instanceof ServerError) {
            NetworkResponse response = volleyError.networkResponse;
            if (response.data != null) {
                try {
                    // The full body is shown as it is; if decoding throws, the generic
                    // server-error text is used.
                    errorMessage = new String(response.data, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // The error goes on the input field, not a snackbar, so the user can correct the OTP and
        // press Submit again.
        dialog.getInputEditText().setError(errorMessage);
        Log.e(DashboardActivity.TAG, volleyError.toString());
    }
}
