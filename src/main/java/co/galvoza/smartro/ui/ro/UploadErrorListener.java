/*
 * Handles a failed invoice upload. It dismisses and clears the activity's progress dialog, then
 * toasts a message chosen by the error type.
 */
package co.galvoza.smartro.ui.ro;

import android.util.Log;
import android.widget.Toast;

import co.galvoza.smartro.R;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

class UploadErrorListener implements Response.ErrorListener {
    final InvoiceActivity activity;

    UploadErrorListener(InvoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
            this.activity.progressDialog = null;
        }

        // This fallback text is kept for any other error type, and for a server error whose
        // response has no body bytes.
        CharSequence text = activity.getText(R.string.app_server_error);

        if (error instanceof NoConnectionError) {
            text = activity.getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            text = activity.getText(R.string.app_timeout_error);
        } else if (error instanceof ServerError) {
            // For a ServerError, the response body is decoded as UTF-8, logged and shown verbatim
            // as the toast text. If decoding throws, the generic text stays.
            byte[] raw = error.networkResponse.data;
            if (raw != null) {
                try {
                    text = new String(raw, "UTF-8");
                    Log.e(InvoiceActivity.TAG, text.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        activity.showToast(text.toString(), Toast.LENGTH_LONG);
    }
}
