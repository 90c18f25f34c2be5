package co.galvoza.smartro.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.WifiConnectActivity;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.ui.ro.DeviceSettingsActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateWifiActivity extends WifiConnectActivity {
    private static final String TAG = UpdateWifiActivity.class.getSimpleName();

    private String deviceUdid;
    String wifiSsid;
    String wifiPassword;
    private StatePoller pollHandler;
    private boolean updateRequested = false;

    private void stopWaiting() {
        pollHandler.stopPolling();

        stopConnectionCheck();
        removeNetwork();
        unbindProcess();
    }

    private void openDeviceSettings() {
        Intent intent = new Intent(this, DeviceSettingsActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("udid", deviceUdid);
        intent.putExtras(bundle);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    private void finishActivity() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Do nothing, prevent back press
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // Check if bundle exists
        if (bundle == null) {
            Log.e(TAG, "No bundle found");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finishActivity();
            return;
        }

        // Read UDID from bundle
        deviceUdid = bundle.getString("udid");

        // Check if the udid is correct
        if (deviceUdid == null || deviceUdid.isEmpty()) {
            Log.e(TAG, "UDID not found");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finishActivity();
            return;
        }

        // Read the wifi ssid from bundle
        wifiSsid = bundle.getString("ssid");

        // Check if the ssid is correct
        if (wifiSsid == null || wifiSsid.isEmpty()) {
            Log.e(TAG, "User wifi ssid not found");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finishActivity();
            return;
        }

        // Read the password from the bundle
        wifiPassword = bundle.getString("password");

        if (wifiPassword == null) {
            Log.e(TAG, "User wifi password not found");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finishActivity();
            return;
        }

        // Show initial wifi configuration greeting
        showGreeting(R.string.cc_configure_greeting);

        // Establish RO connection
        boolean connected = connect(deviceUdid, true);

        // Check if connection started
        if (!connected) {
            showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
            finishActivity();
            return;
        }

        pollHandler = new StatePoller(this);
    }

    @Override
    protected void onDestroy() {
        // A poll still queued must not run against a destroyed activity.
        if (pollHandler != null)
            pollHandler.stopPolling();
        super.onDestroy();
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        pollHandler.stopPolling();

        showToast(R.string.app_ro_err_conn_002, Toast.LENGTH_LONG);
        finishActivity();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        showStatus(R.string.cc_ro_state);

        if (!updateRequested) {
            String initialUrl = "http://" + getIpAddress() + "/updateWifi";

            Request<String> initialRequest = new UpdateWifiRequest(this, Request.Method.POST, initialUrl,
                    new UpdateResponseListener(), new UpdateErrorListener());
            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(15000, 0, 1f);
            initialRequest.setRetryPolicy(retryPolicy);

            SmartROApp.getInstance().addToRequestQueue(initialRequest);

            return;
        }

        pollHandler.startPolling();
    }

    private class UpdateResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Update request successfully made");
            updateRequested = true;

            pollHandler.startPolling();
        }
    }

    private class UpdateErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            stopWaiting();

            showToast(R.string.app_ro_err_upd_012, Toast.LENGTH_LONG);
            finishActivity();
        }
    }

    private static class StatePoller extends Handler {
        private int retriesLeft;
        private boolean polling;
        private WeakReference<UpdateWifiActivity> activityRef;

        StatePoller(UpdateWifiActivity activity) {
            activityRef = new WeakReference<>(activity);
            retriesLeft = 9;
            polling = false;
        }

        private synchronized void retryPoll() {
            removeCallbacksAndMessages(null);

            if (retriesLeft > 0) {
                sendEmptyMessageDelayed(0, 5000);

                retriesLeft--;
            }
            else {
                activityRef.get().stopWaiting();
                activityRef.get().showToast(R.string.app_ro_err_configure_008, Toast.LENGTH_LONG);

                // Finish process
                activityRef.get().finishActivity();
            }
        }

        private synchronized void startPolling() {
            polling = true;
            removeCallbacksAndMessages(null);

            sendEmptyMessageDelayed(0, 5000);
        }

        private synchronized void stopPolling() {
            polling = false;
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!polling) {
                return;
            }

            String state_url = "http://" + activityRef.get().getIpAddress() + "/getDeviceState";
            Request<String> stateRequest = new StringRequest(Request.Method.GET, state_url,
                    activityRef.get().new StateResponseListener(), activityRef.get().new StateErrorListener());

            DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(4000, 0, 1f);
            stateRequest.setRetryPolicy(retryPolicy);

            Log.i(TAG, "Polling RO for confirmation");
            SmartROApp.getInstance().addToRequestQueue(stateRequest);
        }
    }

    private class StateResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            JSONObject stateJson;
            int wifiState, requestState;

            try {
                stateJson = new JSONObject(response);
                wifiState = stateJson.getInt("wifiState");
                requestState = stateJson.getInt("requestState");
            } catch (JSONException e) {
                Log.e(TAG, "Device not sending valid state");
                pollHandler.retryPoll();

                return;
            }

            switch (wifiState) {
                case 2:
                case 5:
                    stopWaiting();

                    showToast(R.string.app_ro_err_wifi_006, Toast.LENGTH_LONG);
                    finishActivity();

                    return;

                case 4:
                    stopWaiting();

                    showToast(R.string.app_ro_err_wifi_007, Toast.LENGTH_LONG);
                    finishActivity();

                    return;

                case 1:
                    showToast(R.string.app_ro_err_configure_008, Toast.LENGTH_LONG);
                    pollHandler.stopPolling();

                    stopWaiting();
                    finishActivity();

                    return;

                case 0:
                    if (requestState == 10) {
                        Log.i(TAG, "Wifi Updated");
                        DeviceDao.updateUserCredentials(getDatabase(),
                                deviceUdid, wifiSsid, wifiPassword);

                        pollHandler.stopPolling();
                        stopWaiting();

                        openDeviceSettings();

                        return;
                    }

                    break;
            }

            // Not success yet, retry later
            pollHandler.retryPoll();
        }
    }

    private class StateErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());

            pollHandler.retryPoll();
        }
    }
}
