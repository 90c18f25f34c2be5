package co.galvoza.smartro.ui.ro;

import android.util.Log;
import android.widget.Toast;

import co.galvoza.smartro.R;

import java.io.UnsupportedEncodingException;

/**
 * Shows why removing a device failed. The generic removal error is the fallback when the failure
 * carries nothing more specific.
 */
class RemoveDeviceErrorListener implements b.b.a.s.a_2 {

    final RemoveDeviceConfirmListener owner;

    RemoveDeviceErrorListener(RemoveDeviceConfirmListener confirmListener) {
        owner = confirmListener;
    }

    @Override
    public void a(b.b.a.x error) {
        Log.e(DeviceSettingsActivity.TAG, error.toString());
        CharSequence message = owner.owner.activity.getText(R.string.ds_remove_paper_device_err);
        if (error instanceof b.b.a.n) {
            message = owner.owner.activity.getText(R.string.app_no_internet);
        } else if (error instanceof b.b.a.e) {
            // When a response body is present, its UTF-8 text replaces the fallback and is shown
            // as the toast.
            byte[] responseData = error.a.b;
            if (responseData != null) {
                try {
                    message = new String(responseData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Dismissed before the toast, because the dialog cannot be cancelled by the user.
        owner.owner.activity.progressDialog.dismiss();
        owner.owner.activity.showToast(message.toString(), Toast.LENGTH_LONG);
    }
}
