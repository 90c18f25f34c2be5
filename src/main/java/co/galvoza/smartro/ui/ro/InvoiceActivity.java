/*
 * Lets the user view or upload the invoice photo for the device given by the "udid" extra.
 * onCreate shows a stored invoice URL with Glide, or else reveals the upload button. uploadImage
 * shows a non-cancelable progress dialog and starts InvoiceImageEncodeTask, which scales, rotates
 * and base64-encodes the picture off the main thread. That task hands the string to
 * uploadInvoiceData, which posts it through InvoiceUploadRequest; the upload listeners then update
 * the screen and dismiss the shared progressDialog. The permission helpers collect missing camera
 * and storage permissions, request them under requestCode and, on denial, offer a retry or the app
 * settings.
 */
package co.galvoza.smartro.ui.ro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.NavigationDrawerSetup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

@SuppressWarnings("FieldCanBeLocal")
public class InvoiceActivity extends BaseActivity {
    static final String TAG = InvoiceActivity.class.getSimpleName();
    /**
     * PermissionSettingsListener also uses this code when opening app settings, so both results
     * share it.
     */
    final int requestCode = 103;  // permission request code
    /**
     * Set in onCreate from the extras and read later by InvoiceUploadRequest and
     * UploadResponseListener.
     */
    String udid;
    ImageView imageView;
    Button uploadButton;
    /**
     * Shared with the encode task and the upload listeners, which dismiss it and set it back to
     * null.
     */
    ProgressDialog progressDialog;


    /**
     * Returns a new rotated bitmap; for 90 or 270 degrees width and height swap, so 800x600
     * becomes 600x800. The final true asks for filtering while transforming.
     */
    Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /*
     * Encode image as base64 & post to server
     */
    @SuppressLint("StaticFieldLeak")
    void uploadImage(File file) {
        // Not cancelable, so the dialog stays until UploadResponseListener, UploadErrorListener or,
        // for a file that is no image, InvoiceImageEncodeTask dismisses and nulls it.
        this.progressDialog = new ProgressDialog(this);

        this.progressDialog.setMessage(getText(R.string.invoice_dialog_uploading));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();

        new InvoiceImageEncodeTask(this, file).execute();
    }

    /*
     * Post base64 encoded image to server
     */
    void uploadInvoiceData(String data) {
        String url = "https://backend.example/app/things/uploadInvoice";
        // The body fields come from InvoiceUploadRequest.getParams. The session id defaults to an
        // empty string when none is stored.
        InvoiceUploadRequest invoiceUploadRequest = new InvoiceUploadRequest(this,
                Request.Method.POST, url, getAppPreferences().getString("user_session_id", ""),
                new UploadResponseListener(this), new UploadErrorListener(this), data);
        // 120000 ms timeout, 0 retries and a backoff multiplier of 1.0, so the upload is sent once
        // and waits up to two minutes.
        invoiceUploadRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
        SmartROApp.getInstance().addToRequestQueue(invoiceUploadRequest, TAG);
    }

    /*
     * Show permission rationale content, with different OnClickListener
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionRationale(List<String> missingPermissions) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.invoice_permission_dialog_title);
        builder.cancelable(true);
        builder.content(R.string.invoice_permission_dialog_content);
        builder.positiveText(R.string.app_option_ok);
        builder.positiveColorRes(R.color.colorPrimary);
        // shouldShowRequestPermissionRationale returns false for a permission denied with "don't
        // ask again". One such permission sends the user to settings even if the others could be
        // asked again. For example, camera blocked and storage merely denied gives the settings
        // route.
        boolean isDeniedPermanently = false;
        for (String pm : missingPermissions) {
            if (!shouldShowRequestPermissionRationale(pm)) {
                // permanent denial by user, go to settings
                isDeniedPermanently = true;
                break;
            }
        }
        if (isDeniedPermanently) {
            builder.onPositive(new PermissionSettingsListener(this));
        } else {
            builder.onPositive(new PermissionRetryListener(this, missingPermissions));
        }
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    void requestMissingPermissions(String[] missingPermissions) {
        // The results come back to onRequestPermissionsResult under requestCode.
        requestPermissions(missingPermissions, requestCode);
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
    /*
     * Get list of missing permissions
     */
    final String[] getMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        if (!hasCameraPermission()) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (!hasStoragePermission()) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The array holds 0, 1 or 2 entries, camera first. An empty array means both permissions
        // are granted.
        String[] permissions = new String[missing.size()];
        missing.toArray(permissions);
        return permissions;
    }

    /*
     * Pass the picked image result on to the image callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        d.a.a.b_2.a(requestCode, resultCode, data, this, new InvoiceImageCallback(this));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The failure paths here call super.onBackPressed, which skips this class's slide
        // transition.
        if (extras == null) {
            Log.e(TAG, "Bundle not found");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            super.onBackPressed();
            return;
        }
        this.udid = extras.getString("udid");
        // An empty id is rejected as well as a missing one.
        if (this.udid == null || this.udid.isEmpty()) {
            Log.e(TAG, "UDID not found");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            super.onBackPressed();
            return;
        }
        setContentView(R.layout.activity_invoice);

        // Setup navigation drawer
        DrawerLayout mDrawerLayout = findViewById(R.id.DrawerLayout);
        Toolbar mToolbar = findViewById(R.id.tool_bar);
        NavigationView mNavigationView = findViewById(R.id.navigation_view);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.invoice_activity_title);
        // The drawer is set up once here rather than on each resume.
        NavigationDrawerSetup.setupNavigationDrawer(this, mDrawerLayout, mToolbar, mNavigationView);

        imageView = findViewById(R.id.invoice_iv);
        uploadButton = findViewById(R.id.invoice_btn_upload);
        try {
            DeviceRecord device = DeviceDao.findByUdid(getDatabase(), this.udid);
            // A non-empty stored URL shows the saved invoice. Only otherwise does the upload
            // button become visible and get its listener, so a device that already has an invoice
            // offers no upload from here.
            if (device.getInvoiceUrl() != null && device.getInvoiceUrl().length() > 0) {
                Glide.with(this).load(device.getInvoiceUrl()).into(imageView);
                imageView.setVisibility(View.VISIBLE);
            } else {
                uploadButton.setVisibility(View.VISIBLE);
                uploadButton.setOnClickListener(new InvoiceClickListener(this));
            }
        } catch (JSONException je) {
            Log.e(TAG, je.toString());
            Log.e(TAG, "Unable to read device details from DB");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            // No return is needed after leaving, because this is the last step of onCreate.
            super.onBackPressed();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Results for any other request code are ignored.
        if (code == this.requestCode) {
            List<String> deniedPermissions = new ArrayList<>();
            // grantResults is index-aligned with permissions. An empty array, as when the request
            // is interrupted, collects nothing and shows no dialog.
            for ( int i=0; i<grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(permissions[i]);
                }
            }
            if (deniedPermissions.size() > 0) {
                showPermissionRationale(deniedPermissions);
            }
        }
    }
}
