/*
 * Refresh handler that shows the spinner, asks the activity to reload its list, then hides the
 * spinner again.
 */
package co.galvoza.smartro.ui.wifi;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh of UpdateWifiSelectActivity: reloads the Wi-Fi list.
 */
class UpdateWifiRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final UpdateWifiSelectActivity activity;

    UpdateWifiRefreshListener(UpdateWifiSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.swipeRefresh.setRefreshing(true);

        activity.loadWifiNetworks();

        // The spinner is cleared as soon as loadWifiNetworks returns, whatever work that call
        // starts.
        activity.swipeRefresh.setRefreshing(false);
    }
}
