/*
 * Turns a failed delink request into a message for the user, then closes the progress dialog and
 * shows the message as a long toast.
 */
package co.galvoza.smartro.ui.ro;

import android.util.Log;
import android.widget.Toast;

import co.galvoza.smartro.R;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

class RemoveDeviceErrorListener implements Response.ErrorListener {

    final RemoveDeviceConfirmListener owner;

    RemoveDeviceErrorListener(RemoveDeviceConfirmListener confirmListener) {
        owner = confirmListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(DeviceSettingsActivity.TAG, error.toString());
        // The generic removal error is the default. A NoConnectionError swaps in the no-internet
        // text, and a ServerError with a body shows that body decoded as UTF-8. If decoding
        // throws, the previous message is kept.
        CharSequence message = owner.owner.activity.getText(R.string.ds_remove_paper_device_err);
        if (error instanceof NoConnectionError) {
            message = owner.owner.activity.getText(R.string.app_no_internet);
        } else if (error instanceof ServerError) {
            byte[] responseData = error.networkResponse.data;
            if (responseData != null) {
                try {
                    message = new String(responseData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // The dialog must be dismissed here because it was made non-cancellable and nothing else
        // closes it on failure.
        owner.owner.activity.progressDialog.dismiss();
        owner.owner.activity.showToast(message.toString(), Toast.LENGTH_LONG);
    }
}
