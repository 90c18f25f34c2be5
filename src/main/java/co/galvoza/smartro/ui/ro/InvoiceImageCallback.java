/*
 * Routes the three d.a.a.a_2 callbacks back to InvoiceActivity. A received file is uploaded, and
 * an error is logged and shown as a long toast. The source-only callback deletes a leftover file
 * when the source is CAMERA.
 */
package co.galvoza.smartro.ui.ro;

import android.util.Log;
import android.widget.Toast;

import co.galvoza.smartro.R;

import java.io.File;

class InvoiceImageCallback extends d.a.a.a_2 {

    final InvoiceActivity activity;

    InvoiceImageCallback(InvoiceActivity invoiceActivity) {
        activity = invoiceActivity;
    }

    @Override
    public void a(d.a.a.b_2.b_3 source, int type) {
        // Only the CAMERA source has a file to clean up; the null check covers d.a.a.b_2.a
        // returning nothing.
        if (source == d.a.a.b_2.b_3.CAMERA) {
            File photo = d.a.a.b_2.a(activity);
            if (photo != null) photo.delete();
        }
    }

    @Override
    public void a(File imageFile, d.a.a.b_2.b_3 source, int type) {
        activity.uploadImage(imageFile);
    }

    @Override
    public void a(Exception error, d.a.a.b_2.b_3 source, int type) {
        // The parent's handling runs before this class logs and toasts the error.
        super.a(error, source, type);
        Log.e(InvoiceActivity.TAG, error.toString());
        activity.showToast(R.string.invoice_image_capture_err, Toast.LENGTH_LONG);
    }
}
