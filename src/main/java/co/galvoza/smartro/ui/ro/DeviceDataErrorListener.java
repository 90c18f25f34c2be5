/*
 * Handles a failed device-data request: logs the error and its stack trace, shows the
 * update-failure snackbar, and clears the activity's refreshing flag, which the success listener
 * also clears.
 */
package co.galvoza.smartro.ui.ro;

import android.util.Log;

import co.galvoza.smartro.R;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class DeviceDataErrorListener implements Response.ErrorListener {

    final DashboardActivity activity;

    DeviceDataErrorListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(DashboardActivity.TAG, error.toString());
        error.printStackTrace();
        this.activity.showSnackbarResource(R.string.dash_snackbar_err_ro_update);
        this.activity.refreshing = false;
    }
}
