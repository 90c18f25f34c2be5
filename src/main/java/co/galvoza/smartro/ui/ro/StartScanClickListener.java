package co.galvoza.smartro.ui.ro;

import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * The View.OnClickListener implementation used internally by ScanDevicesActivity, to
 * start scanning using barcode reader on button click.
 */
class StartScanClickListener implements View.OnClickListener {
    final ScanDevicesActivity activity;

    StartScanClickListener(ScanDevicesActivity sdActivity) {
        this.activity = sdActivity;
    }

    @Override
    public void onClick(View v) {
        // A fresh integrator is built and configured on every click, so no setting carries over
        // from an earlier scan.
        IntentIntegrator integrator = new IntentIntegrator(this.activity);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setPrompt("Scan the QRCode on your RO");
        integrator.setTimeout(10000L);
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
    }
}
