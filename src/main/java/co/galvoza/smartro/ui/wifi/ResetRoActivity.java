/*
 * Resets a device over a direct link and removes it from the user's records. After connecting, one
 * state read decides the path: a device that already reports itself not activated is removed
 * locally at once, otherwise /reset is posted. Once the reset is accepted, ResetPollHandler
 * re-reads the state every five seconds until activated turns false. resetDevice then deletes the
 * database row and the user_devices entry and opens the scan screen. Failures tear the link down
 * and return to the device settings screen.
 */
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
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetRoActivity extends WifiConnectActivity {
    private static final String TAG = ResetRoActivity.class.getSimpleName();

    /**
     * Created in onCreate after the connect attempt, whether or not it succeeded; the listeners
     * and onConnectionFailed use it.
     */
    private ResetPollHandler pollHandler;
    /**
     * Set once /reset is accepted, so a later onConnected resumes polling instead of posting the
     * reset again.
     */
    private boolean resetRequested = false;

    /**
     * Sends the device ID under the udid key; unlike the exits to the scan screen, it adds only
     * CLEAR_TOP and not NEW_TASK.
     */
    private void goToDeviceSettings() {
        Intent intent = new Intent(ResetRoActivity.this, DeviceSettingsActivity.class);
        Bundle data = new Bundle();
        data.putString("udid", getConfig().getDeviceId());
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    private void stopPollingAndCleanup() {
        pollHandler.removeCallbacksAndMessages(null);
        pollHandler.stopPolling();
        stopConnectionCheck();
        removeNetwork();
        unbindProcess();
    }

    /**
     * Finishes a reset on the phone side: deletes the device row, drops its entry from the
     * user_devices preference, then tears down the link and opens the scan screen. Removing an ID
     * that is not in the preference leaves the object unchanged.
     */
    private void resetDevice() {
        try {
            DeviceDao.deleteByUdid(getDatabase(), getConfig().getDeviceId());
            JSONObject userDevices = new JSONObject(preferences.getString("user_devices", "{}"));
            userDevices.remove(getConfig().getDeviceId());
            preferences
                    .edit()
                    .putString("user_devices", userDevices.toString())
                    .apply();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        pollHandler.stopPolling();
        pollHandler.removeCallbacksAndMessages(null);
        showToast(R.string.rst_ro_success, Toast.LENGTH_LONG);
        stopPollingAndCleanup();
        Intent intent = new Intent(ResetRoActivity.this, ScanDevicesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // A poll still queued must not run against a destroyed activity.
        if (pollHandler != null)
            pollHandler.stopPolling();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();
        // Callers must start this screen with extras carrying the udid of the device to reset.
        String udid = params.getString("udid");

        showGreeting(R.string.rst_ro_greeting);
        if (!connect(udid, true)) {
            showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
            goToDeviceSettings();
        }

        pollHandler = new ResetPollHandler(this);
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        pollHandler.stopPolling();
        pollHandler.removeCallbacksAndMessages(null);
        showToast(R.string.app_ro_err_conn_002, Toast.LENGTH_LONG);
        goToDeviceSettings();
    }

    /**
     * The first state read gets 15 seconds here; after a reset was accepted, a reconnect only
     * restarts polling.
     */
    @Override
    protected void onConnected() {
        showStatus(R.string.rst_ro_state_reset);

        if (!resetRequested) {
            Request<String> getState =
                    new StringRequest(Request.Method.GET, "http://" + getIpAddress() + "/getDeviceState",
                            new InitialStateResponseListener(), new InitialStateErrorListener());
            getState.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
            SmartROApp.getInstance().addToRequestQueue(getState);
        } else {
            pollHandler.startPolling();
        }
    }

    // Nested Classes
    private static class ResetPollHandler extends Handler {
        /**
         * A weak reference, so queued delayed messages do not keep a finished activity reachable.
         */
        private WeakReference<ResetRoActivity> activityRef;
        /**
         * Ten delayed re-polls are allowed after the first poll; the next failure gives up and
         * returns to device settings. The count is never reset.
         */
        private int retriesLeft;
        private boolean polling;

        ResetPollHandler(ResetRoActivity resetActivity) {
            activityRef = new WeakReference<ResetRoActivity>(resetActivity);
            retriesLeft = 10;
            polling = false;
        }

        private void retryOrGiveUp() {
            removeMessages(0);
            if (retriesLeft > 0) {
                sendEmptyMessageDelayed(0, 5000);
                retriesLeft--;
            } else {
                stopPolling();

                activityRef.get().stopPollingAndCleanup();
                activityRef.get().showToast(R.string.app_ro_err_configure_008, Toast.LENGTH_LONG);
                activityRef.get().goToDeviceSettings();
            }
        }

        /**
         * Removes only pending poll messages before the immediate poll, so a repeated call does
         * not leave two cycles scheduled.
         */
        private synchronized void startPolling() {
            polling = true;
            removeMessages(0);
            sendEmptyMessage(0);
        }

        /**
         * Only clears the flag; queued messages still arrive but handleMessage ignores them, which
         * is why callers also empty the queue themselves.
         */
        private synchronized void stopPolling() {
            polling = false;
        }

        @Override
        public void handleMessage(Message message) {
            if (polling) {
                Request<String> getState =
                        new StringRequest(Request.Method.GET, "http://" + activityRef.get().getIpAddress() + "/getDeviceState",
                                activityRef.get().new PollResponseListener(), activityRef.get().new PollErrorListener());

                // Four-second timeout and no Volley resend; each timeout spends one retry through
                // PollErrorListener.
                getState.setRetryPolicy(new DefaultRetryPolicy(4000, -1, 1));
                Log.i(TAG, "Polling RO for confirmation");
                SmartROApp.getInstance().addToRequestQueue(getState);
            }
        }
    }

    private class InitialStateResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                boolean isActivated = jsonResponse.getBoolean("activated");
                // A device that already reports not activated needs no reset request, so the local
                // records are cleared straight away.
                if (!isActivated) {
                    Log.e(TAG, "Device is not activated");
                    resetDevice();
                } else {
                    Request<String> reset =
                            new StringRequest(Request.Method.POST, "http://" + getIpAddress() + "/reset",
                                    new ResetRequestResponseListener(), new ResetRequestErrorListener());
                    // The reset POST gets 15 seconds and no retry; a failure goes to
                    // ResetRequestErrorListener.
                    reset.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1));
                    SmartROApp.getInstance().addToRequestQueue(reset);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Device is not sending valid state");
                stopPollingAndCleanup();
                showToast(R.string.app_ro_err_reset_009, Toast.LENGTH_LONG);
                goToDeviceSettings();
            }


        }
    }

    private class InitialStateErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            stopPollingAndCleanup();
            showToast(R.string.app_ro_err_reset_010, Toast.LENGTH_LONG);
            goToDeviceSettings();
        }
    }

    /**
     * The reply body is not checked; any success marks the reset as requested and starts
     * confirmation polling.
     */
    private class ResetRequestResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            Log.d(TAG, "Reset request made successfully");
            resetRequested = true;
            pollHandler.startPolling();
        }
    }

    private class ResetRequestErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            stopPollingAndCleanup();
            showToast(R.string.app_ro_err_reset_011, Toast.LENGTH_LONG);
            goToDeviceSettings();
        }
    }

    /**
     * activated turning false confirms the reset; a value still true, a missing key or an
     * unparseable reply each spend one retry.
     */
    private class PollResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject status = new JSONObject(response);
                boolean activated = status.getBoolean("activated");

                if (!activated) {
                    Log.i(TAG, "Device reset successfully");
                    resetDevice();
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
     * Network errors and timeouts during polling are retried like an unconfirmed reply rather than
     * ending the flow.
     */
    private class PollErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            pollHandler.retryOrGiveUp();
        }
    }
}
