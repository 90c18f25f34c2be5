package co.galvoza.smartro.ui.ro;

import android.view.View;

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
        b.d.c.e.a.a_2 integrator = new b.d.c.e.a.a_2(this.activity);
        integrator.a(false);
        integrator.b(false);
        integrator.a("Scan the QRCode on your RO");
        integrator.a(10000L);
        integrator.a(b.d.c.e.a.a_2.d);
    }
}
