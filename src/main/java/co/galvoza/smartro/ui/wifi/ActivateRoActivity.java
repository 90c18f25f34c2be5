/*
 * Activates a device over a direct wifi link and records it as owned. onCreate reads the device
 * udid and the user's wifi credentials and connects, and onConnected reads the device state once
 * and posts /activate if the device is not yet activated. Once that post succeeds, PollHandler
 * re-reads /getDeviceState every five seconds until one of three things happens: the device
 * reports wifi state 0 with activated set, it reports one of the wifi states that end the flow, or
 * the retry budget runs out. On success the device is saved to the database and the user_devices
 * preference, its current state is fetched with a timestamp, and the dashboard opens. Each failure
 * tears the link down and leaves for the scan or wifi-select screen.
 */
package co.galvoza.smartro.ui.wifi;

import android.content.Intent;
import android.net.Uri;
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
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.net.WifiConnectActivity;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateRoActivity extends WifiConnectActivity {
    private static final String TAG = ActivateRoActivity.class.getSimpleName();

    /**
     * Credentials come from the userWifiSsid and userWifiPassword extras in onCreate and are
     * stored with the device record once activation is confirmed.
     */
    String wifiSsid;
    String wifiPassword;
    /**
     * Created only when connect succeeds in onCreate; the listeners and onConnectionFailed
     * dereference it, so those paths assume that branch ran.
     */
    private PollHandler pollHandler;
    /**
     * Set once /activate has been accepted, so a later onConnected resumes polling instead of
     * sending the activation again.
     */
    private boolean activationRequested = false;

    /**
     * CLEAR_TOP with NEW_TASK closes any activities above an existing scan screen rather than
     * stacking a new one on top.
     */
    private void goToScanDevices() {
        finish();
        Intent intent = new Intent(ActivateRoActivity.this, ScanDevicesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns to network selection, passing the configured device's ID, name and SSID as extras.
     */
    private void goToWifiSelect() {
        finish();
        Intent intent = new Intent(ActivateRoActivity.this, WifiSelectActivity.class);
        Bundle data = new Bundle();
        data.putString("deviceId", getConfig().getDeviceId());
        data.putString("deviceName", getConfig().getName());
        data.putString("ssid", getConfig().getSsid());
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Shared exit step once the link is up: drops any queued poll, clears the polling flag, then
     * calls the inherited stopConnectionCheck, removeNetwork and unbindProcess in that order.
     */
    private void stopPollingAndCleanup() {
        pollHandler.removeCallbacksAndMessages(null);
        pollHandler.stopPolling();
        stopConnectionCheck();
        removeNetwork();
        unbindProcess();
    }

    /**
     * Opens the dashboard for this device with refresh set to false, clearing any activities above
     * an existing dashboard.
     */
    private void goToDashboard() {
        finish();
        Intent intent = new Intent(ActivateRoActivity.this, DashboardActivity.class);
        Bundle data = new Bundle();
        data.putString("deviceId", getConfig().getDeviceId());
        data.putBoolean("refresh", false);
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // A poll still queued must not run against a destroyed activity.
        if (pollHandler != null)
            pollHandler.stopPolling();
        super.onDestroy();
    }

    /**
     * Back is swallowed, so the user cannot leave while the activation request or the polls are
     * still outstanding.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();

        // Without extras there is no udid to connect to, so the flow goes straight back to network
        // selection.
        if (params == null) {
            showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
            goToWifiSelect();
        } else {
            String udid = params.getString("udid");
            wifiSsid = params.getString("userWifiSsid");
            wifiPassword = params.getString("userWifiPassword");
            showGreeting(R.string.cc_configure_greeting);
            if (!connect(udid, false)) {
                // Return to wifi select activity
                showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
                goToWifiSelect();
            } else {
                pollHandler = new PollHandler(this);
            }

        }
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        pollHandler.stopPolling();
        pollHandler.removeCallbacksAndMessages(null);
        showToast(R.string.app_ro_err_conn_002, Toast.LENGTH_LONG);
        goToScanDevices();
    }

    @Override
    public void onConnected() {
        showStatus(R.string.cc_ro_state);

        // Before activation is requested, a single state read decides whether to activate; after
        // it, a reconnect only restarts the polling loop.
        if (!activationRequested) {
            Request<String> getState =
                    new StringRequest(Request.Method.GET, "http://" + getIpAddress() + "/getDeviceState",
                            new InitialStateResponseListener(), new InitialStateErrorListener());
            // A 10-second timeout and zero retries, so one timeout goes straight to
            // InitialStateErrorListener.
            getState.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
            SmartROApp.getInstance().addToRequestQueue(getState);
        } else {
            pollHandler.startPolling();
        }
    }

    // Nested Classes
    private static class PollHandler extends Handler {
        /**
         * The handler is static and holds the activity only weakly, so queued delayed messages do
         * not keep a finished activity reachable.
         */
        private WeakReference<ActivateRoActivity> activityRef;
        /**
         * From one startPolling call, the first poll plus ten delayed re-polls go out before the
         * next failure gives up; the count is never reset.
         */
        private int retriesLeft;
        /**
         * Gate read by handleMessage; a message that is already queued sends nothing once this is
         * false.
         */
        private boolean polling;

        PollHandler(ActivateRoActivity activateActivity) {
            activityRef = new WeakReference<>(activateActivity);
            retriesLeft = 10;
            polling = false;
        }

        /**
         * Called on each failed or inconclusive poll. removeMessages(0) first keeps at most one
         * pending poll even if replies overlap. When the budget is spent it clears polling, tears
         * the link down and returns to network selection.
         */
        private void retryOrGiveUp() {
            removeMessages(0);
            if (retriesLeft > 0) {
                sendEmptyMessageDelayed(0, 5000);
                retriesLeft--;
            } else {
                stopPolling();
                activityRef.get().stopPollingAndCleanup();
                activityRef.get().showToast(R.string.app_ro_err_configure_008, Toast.LENGTH_LONG);
                activityRef.get().goToWifiSelect();
            }
        }

        /**
         * Starts the loop with an immediate poll; emptying the queue first prevents a second,
         * overlapping cycle if this is called while one is already scheduled.
         */
        private synchronized void startPolling() {
            polling = true;
            removeCallbacksAndMessages(null);
            sendEmptyMessage(0);
        }

        /**
         * Clears both the queue and the flag, so neither a pending nor a later message sends
         * another request.
         */
        private synchronized void stopPolling() {
            removeCallbacksAndMessages(null);
            polling = false;
        }

        @Override
        public void handleMessage(Message message) {
            // The listeners are built as inner instances of the referenced activity, so their
            // results act on that activity's fields.
            if (polling) {
                Request<String> getState =
                        new StringRequest(Request.Method.GET, "http://" + activityRef.get().getIpAddress() + "/getDeviceState",
                                activityRef.get().new PollResponseListener(), activityRef.get().new PollErrorListener());

                // Four-second timeout; a negative retry count leaves Volley no resend, so each
                // timeout reaches PollErrorListener and the retry budget here.
                getState.setRetryPolicy(new DefaultRetryPolicy(4000, -1, 1));
                Log.i(TAG, "Polling RO for confirmation");
                SmartROApp.getInstance().addToRequestQueue(getState);
            }
        }
    }

    /**
     * Handles the first state read: an already activated device is refused, otherwise activation
     * is posted.
     */
    class InitialStateResponseListener implements Response.Listener<String> {
        /**
         * Exposes the enclosing activity through a plain field; this listener itself is passed as
         * the first argument of ActivateRoRequest below.
         */
        final ActivateRoActivity activity = ActivateRoActivity.this;

        private InitialStateResponseListener() {
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // getBoolean throws JSONException when the key is missing or not a boolean, so a
                // malformed reply ends in the catch branch instead of an activation.
                boolean isActivated = jsonResponse.getBoolean("activated");
                if (isActivated) {
                    Log.e(TAG, "Device is already activated");
                    stopPollingAndCleanup();
                    showToast(R.string.app_ro_err_already_activated, Toast.LENGTH_LONG);
                    goToScanDevices();
                } else {
                    Request<String> configure =
                            new ActivateRoRequest(this, Request.Method.POST, "http://" + getIpAddress() + "/activate",
                                    new ActivationResponseListener(), new ActivationErrorListener());
                    // The activation POST gets 15 seconds and no retry; a failure goes to
                    // ActivationErrorListener.
                    configure.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
                    SmartROApp.getInstance().addToRequestQueue(configure);
                }

            } catch (JSONException e) {
                Log.e(TAG, "Device not sending valid state");
                stopPollingAndCleanup();
                showToast(R.string.app_ro_err_activate_003, Toast.LENGTH_LONG);
                goToScanDevices();
            }


        }
    }

    /**
     * Any failure of the first state read, including the 10-second timeout, abandons the flow for
     * the scan screen.
     */
    private class InitialStateErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            stopPollingAndCleanup();
            showToast(R.string.app_ro_err_activate_004, Toast.LENGTH_LONG);
            goToScanDevices();
        }
    }

    /**
     * The /activate reply body is not inspected; any successful response counts as accepted and
     * starts the confirmation polls.
     */
    private class ActivationResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Activation request successfully made");
            activationRequested = true;
            pollHandler.startPolling();
        }
    }

    /**
     * A failed or timed-out activation POST is not retried; the link is dropped and the user goes
     * back to scanning.
     */
    private class ActivationErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            stopPollingAndCleanup();
            showToast(R.string.app_ro_err_activate_005, Toast.LENGTH_LONG);
            goToScanDevices();
        }
    }


    /**
     * Interprets each poll reply by matching wifiState as raw numbers: 2 or 5 ends at the scan
     * screen, 4 at network selection, and 0 together with activated completes the activation. Any
     * other reply, such as state 0 with activated false or state 1, uses up one retry.
     */
    private class PollResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject status = new JSONObject(response);
                // Both keys are required; if either is absent, the JSONException is handled like
                // an inconclusive poll rather than a failure.
                int state = status.getInt("wifiState");
                boolean activated = status.getBoolean("activated");

                if (state == 2 || state == 5) {
                    stopPollingAndCleanup();
                    showToast(R.string.app_ro_err_wifi_006, Toast.LENGTH_LONG);
                    goToScanDevices();
                } else if (state == 4) {
                    stopPollingAndCleanup();
                    showToast(R.string.app_ro_err_wifi_007, Toast.LENGTH_LONG);
                    goToWifiSelect();
                } else if (state == 0 && activated) {
                    Log.i(TAG, "On cloud 9");
                    // getTimeInMillis gives epoch milliseconds whatever the zone; the GMT+5:30
                    // zone only affects the time string formatted below.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));

                    // Update database of device
                    DeviceDao.setOwnedWithState(getDatabase(), getConfig().getDeviceId(), wifiSsid, wifiPassword,
                            new JSONObject(), calendar.getTimeInMillis());
                    try {
                        // user_devices holds a JSON object from device ID to name and defaults to
                        // an empty object; put overwrites the entry if this device is already
                        // listed.
                        JSONObject userDevices = new JSONObject(preferences.getString("user_devices", "{}"));
                        userDevices.put(getConfig().getDeviceId(), getConfig().getName());
                        preferences.edit().putString("user_devices", userDevices.toString()).apply();
                    } catch (JSONException ex) {
                        Log.e(TAG, "Unable to save data in the prefs");
                    }

                    // The time is sent as English month abbreviation, day, year and 24-hour time,
                    // in the calendar's GMT+5:30. Uri.encode turns the spaces into %20 and the
                    // colon into %3A.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.ENGLISH);
                    dateFormat.setTimeZone(calendar.getTimeZone());
                    String requestTime = dateFormat.format(calendar.getTime());

                    Request<String> getState =
                            new StringRequest(Request.Method.GET, "http://" + getIpAddress() + "/getRoState?t=" +
                                    Uri.encode(requestTime),
                                    new StateResponseListener(), new StateErrorListener());
                    // Five-second timeout with one retry; a backoff multiplier of 1 adds the
                    // timeout to itself, so the second attempt waits 10 seconds.
                    getState.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));

                    SmartROApp.getInstance().addToRequestQueue(getState);

                    // Polling ends here because activation is confirmed; the state reply now
                    // drives the exit to the dashboard.
                    pollHandler.removeCallbacksAndMessages(null);
                    pollHandler.stopPolling();
                } else {
                    pollHandler.retryOrGiveUp();
                }

            } catch (JSONException e) {
                Log.e(TAG, "Device not sending valid state");
                pollHandler.retryOrGiveUp();
            }

        }
    }

    /**
     * Timeouts and network errors while polling do not end the flow; each spends one retry, like
     * an inconclusive reply.
     */
    private class PollErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            pollHandler.retryOrGiveUp();
        }
    }

    /**
     * Whatever the reply, the link is torn down first and the dashboard opens. Only a parseable
     * data object without an isCorrupt key is stored as the device's last state, along with the
     * current time and the sync flag.
     */
    private class StateResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            stopPollingAndCleanup();
            JSONObject data;

            try {
                JSONObject collection = new JSONObject(response);
                data = collection.getJSONObject("data");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                goToDashboard();
                return;
            }

            if (data.has("isCorrupt")) {
                Log.e(TAG, "Data from device is corrupt");
            } else {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
                DeviceRecord config = getConfig();
                config.setLastState(data);
                config.setLastStateTs(calendar.getTimeInMillis());
                config.setSync(true);
                DeviceDao.updateMetrics(getDatabase(), config);
            }

            goToDashboard();
        }
    }

    /**
     * A failed state fetch also ends at the dashboard; the activation was already recorded, and
     * only the metrics snapshot is missing.
     */
    private class StateErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            stopPollingAndCleanup();
            goToDashboard();
        }
    }
}
