package co.galvoza.smartro.ui.ro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.media.ExifInterface;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import co.galvoza.smartro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * AsyncTask to scale down the raw image and encode to base64. Re-Orients image if required.
 */
class InvoiceImageEncodeTask extends AsyncTask<Void, Void, String> {
    final InvoiceActivity activity;
    final File file;

    InvoiceImageEncodeTask(InvoiceActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Stays a power of two. Example: 4000x3000 gives halves 2000 and 1500; scale 2 passes,
        // scale 4 fails at 750, so it decodes about 2000x1500.
        int scale = 1;
        // read bitmap dimensions
        BitmapFactory.Options bopts = new BitmapFactory.Options();
        // Bounds-only pass that reads width and height without allocating pixels.
        bopts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bopts);
        int height = bopts.outHeight;
        int width = bopts.outWidth;
        // scale bitmap down if larger than 1024px
        if (height > 1024 || width > 1024) {
            final int hh = height / 2;
            final int hw = width / 2;
            // Doubles only while both halves stay at least 1024, so a long narrow image with one
            // half under 1024 is decoded at full size.
            while ((hh / scale) >= 1024 && (hw / scale) >= 1024) {
                scale *= 2;
            }
        }
        // read bitmap
        bopts.inSampleSize = scale;
        bopts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bopts);
        // A file that does not decode as an image leaves nothing to upload.
        if (bitmap == null)
            return null;
        // fix real image orientation
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException ioe) {
            Log.e(InvoiceActivity.TAG, ioe.toString());
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        // Orientations other than the three rotations leave the bitmap as decoded. This includes
        // the undefined one used when the EXIF data can't be read.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = activity.rotateBitmap(bitmap, 180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = activity.rotateBitmap(bitmap, 90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = activity.rotateBitmap(bitmap, 270f);
                break;
        }
        // compress bitmap as JPEG
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 90; the whole JPEG is held in memory before base64 encoding.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] rawImage = baos.toByteArray();
        // base64 encode bitmap image
        return Base64.encodeToString(rawImage, Base64.NO_WRAP);
    }

    @Override
    protected void onPostExecute(String data) {
        // Runs on the main thread and hands the base64 string on to the upload request.
        if (data == null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
            activity.showToast(R.string.invoice_image_capture_err, Toast.LENGTH_LONG);
            return;
        }
        activity.uploadInvoiceData(data);
    }
}
