/*
 * Handles a failed metrics-reset request. It chooses a message, using the no-internet text for
 * connection and timeout errors and the raw server body for server errors, and falls back to the
 * generic server error. It then re-enables the dialog's positive button labelled OK and shows the
 * message in a snackbar, leaving the dialog open.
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
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

class ResetMetricsErrorListener implements Response.ErrorListener {
    final ResetMetricsCallback owner;
    final MaterialDialog dialog;

    ResetMetricsErrorListener(ResetMetricsCallback owner, MaterialDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e(DashboardActivity.TAG, volleyError.toString());
        CharSequence errorMessage = owner.activity.getText(R.string.app_server_error);
        // Timeouts are grouped with missing connectivity here, unlike VerifyOtpErrorListener,
        // which does that only for NoConnectionError.
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            errorMessage = owner.activity.getText(R.string.app_no_internet);
        } else if (volleyError instanceof ServerError) {
            NetworkResponse response = volleyError.networkResponse;
            if (response.data != null) {
                try {
                    // The whole response body is shown as it is, decoded as UTF-8; if decoding
                    // throws, the generic server-error text remains.
                    errorMessage = new String(response.data, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // These two steps undo the disabled "resetting" state set by ResetMetricsCallback, so the
        // user can press the button again.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.app_option_ok);
        owner.activity.showSnackbarText(errorMessage.toString());
    }
}
