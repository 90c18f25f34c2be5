package co.galvoza.smartro.ui.ro;

import android.view.View;

import co.galvoza.smartro.R;

/**
 * The View.OnClickListener implementation used internally by ScanDevicesActivity, to
 * scroll view pager to scan page.
 */
class ShowScanPageClickListener implements View.OnClickListener {
    final ScanDevicesActivity activity;

    ShowScanPageClickListener(ScanDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Index 1 must remain the scan page of the view pager; resetScan() runs only after the
        // page switch.
        this.activity.viewPager.setCurrentItem(1);
        this.activity.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        this.activity.resetScan();
    }
}
