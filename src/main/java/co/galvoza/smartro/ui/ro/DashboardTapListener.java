/*
 * Counts clicks into the activity's tapCount, the same counter DashboardTitleTapListener
 * increments, so taps on both views add up; the eighth tap resets it and shows the service dialog.
 */
package co.galvoza.smartro.ui.ro;

import android.view.View;

class DashboardTapListener implements View.OnClickListener {
    final DashboardActivity activity;

    DashboardTapListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.tapCount += 1;
        // The exact match on 8 works because the counter is reset to 0 before it can pass 8.
        if (this.activity.tapCount == 8) {
            this.activity.tapCount = 0;
            this.activity.createServiceDialog().show();
        }
    }
}
