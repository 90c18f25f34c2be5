/*
 * On each click, calls submitComplaint again on the stored ServiceCenterActivity and ignores the
 * clicked view.
 */
package co.galvoza.smartro.ui.ro;

import android.view.View;

/**
 * Class to listen for retry
 */
class ServiceCenterRetryListener implements View.OnClickListener {
    final ServiceCenterActivity activity;

    ServiceCenterRetryListener(ServiceCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.submitComplaint();
    }
}
