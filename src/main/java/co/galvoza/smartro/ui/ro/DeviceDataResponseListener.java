/*
 * Parses a device-data response, stores the "data" object as the device's last state with a
 * timestamp, saves it, refreshes the dashboard and triggers a sync. For one manufacturer id on
 * devices whose name contains M1, it first converts temp_tds. Corrupt or unparsable responses only
 * log and show the update-failure snackbar. The refreshing flag is cleared on every path.
 */
package co.galvoza.smartro.ui.ro;

import android.util.Log;

import co.galvoza.smartro.R;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.sync.DeviceDataSync;

import com.android.volley.Response;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceDataResponseListener implements Response.Listener<String> {

    final DashboardActivity activity;

    DeviceDataResponseListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);
            JSONObject dataJson = responseJson.getJSONObject("data");
            // A "data" object that has an isCorrupt key is rejected whatever that key's value is.
            if (!dataJson.has("isCorrupt")) {
                // The timestamp uses a fixed GMT+5:30 zone rather than the device's zone, and the
                // same value becomes lastStateTs below.
                this.activity.lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
                SimpleDateFormat.getDateTimeInstance().format(this.activity.lastUpdateTime.getTime());
                String productId = this.activity.device.getManufacturerId();
                // The name match ignores case, so "m1" and "M1" both qualify; every other device
                // stores temp_tds exactly as received.
                if(productId.equals("6495489058930688") && this.activity.device.getName().toUpperCase().contains("M1")) {
                    // M1 models report a raw thermistor reading; convert it with the beta equation
                    double adcVal = dataJson.getDouble("temp_tds") * 10.0;
                    adcVal = adcVal - 2500.0;
                    adcVal *= 0.077;
                    adcVal = 527.0 - adcVal;
                    // Worked example: temp_tds 300 gives 3000, then 500, 38.5 and 488.5;
                    // resistance is 488.5 / 535.5, about 0.912; the next two lines give about
                    // 300.2 and 27.07, so 270.7 is written back.
                    double resistance = adcVal * 10000.0d / (1024.0 - adcVal) / 10000.0;
                    double temperature = 1.0d / ((Math.log(resistance) / 3970.0d) + 0.0033540164346805303d);
                    temperature -= 273.15;
                    dataJson.put("temp_tds", temperature * 10.0);
                }
                // The state is stored before updateViews and sync run, so both see the new data,
                // including any converted temp_tds.
                this.activity.device.setLastState(dataJson);
                this.activity.device.setLastStateTs(this.activity.lastUpdateTime.getTimeInMillis());
                this.activity.device.setSync(true);
                DeviceDao.updateMetrics(this.activity.getDatabase(), this.activity.device);
                this.activity.updateViews();
                DeviceDataSync.sync();
            } else {
                Log.e(DashboardActivity.TAG, "Corrupt data coming from device");
                this.activity.showSnackbarResource(R.string.dash_snackbar_err_ro_update);
            }
        } catch (JSONException exception) {
            Log.e(DashboardActivity.TAG, exception.getMessage());
            this.activity.showSnackbarResource(R.string.dash_snackbar_err_ro_update);
        }
        // Placed after the try/catch so that success, corrupt data and parse failures all clear
        // the flag.
        this.activity.refreshing = false;
    }
}
