/*
 * Handles a successful invoice upload. It reads "invoice_url" from the JSON reply and shows that
 * image in place of the upload button. It then saves the URL in the local device record, so the
 * next onCreate shows the image too.
 */
package co.galvoza.smartro.ui.ro;

import android.view.View;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.store.device.DeviceDao;

import com.android.volley.Response;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

class UploadResponseListener implements Response.Listener<String> {
    final InvoiceActivity activity;

    UploadResponseListener(InvoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String url = json.getString("invoice_url");
            Glide.with(activity).load(url).into(activity.imageView);
            activity.imageView.setVisibility(View.VISIBLE);
            activity.uploadButton.setVisibility(View.GONE);
            // Update cache
            DeviceDao.updateInvoiceUrl(activity.getDatabase(), activity.udid, url);
            activity.showToast(R.string.invoice_image_upload_success, Toast.LENGTH_LONG);
        } catch (JSONException je) {
            // A reply that is not valid JSON or lacks invoice_url leaves the screen unchanged and
            // only shows the server-error toast.
            activity.showToast(R.string.app_server_error, Toast.LENGTH_LONG);
        }
        // Runs after either outcome and closes the dialog that uploadImage opened.
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
