/*
 * Counts clicks into the activity's tapCount, shared with DashboardTapListener, so taps on both
 * views add up; the eighth tap resets it to zero and shows the service dialog.
 */
package co.galvoza.smartro.ui.ro;

import android.view.View;

class DashboardTitleTapListener implements View.OnClickListener {
    final DashboardActivity activity;

    DashboardTitleTapListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.tapCount += 1;
        if (this.activity.tapCount == 8) {
            this.activity.tapCount = 0;
            this.activity.createServiceDialog().show();
        }
    }
}
