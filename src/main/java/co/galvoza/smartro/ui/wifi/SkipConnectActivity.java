/*
 * Connects to the device named by the udid extra and, once linked, opens the dashboard with the
 * network id, server IP and firmware version. Missing extras, a failed connect or a lost
 * connection all return to network selection for the same device.
 */
package co.galvoza.smartro.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.WifiConnectActivity;
import co.galvoza.smartro.ui.ro.DashboardActivity;

public class SkipConnectActivity extends WifiConnectActivity {
    private final String TAG = SkipConnectActivity.class.getSimpleName();

    /**
     * Passes the configured device's ID, name and SSID back to network selection and finishes this
     * screen first; no task flags are set, so it opens in the current task.
     */
    private void goToWifiSelect() {
        Intent intent = new Intent(SkipConnectActivity.this, WifiSelectActivity.class);
        Bundle data = new Bundle();
        data.putString("deviceId", getConfig().getDeviceId());
        data.putString("deviceName", getConfig().getName());
        data.putString("ssid", getConfig().getSsid());
        intent.putExtras(data);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();

        if (params == null) {
            showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
            goToWifiSelect();
        } else {
            String udid = params.getString("udid");
            showGreeting(R.string.cc_connect_greeting);
            if (!connect(udid, false)) {
                // Return to wifi select
                showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
                goToWifiSelect();
            }
        }
    }

    /**
     * Connection checks stop whenever this screen leaves the foreground, including after the
     * hand-off to the dashboard or to network selection.
     */
    @Override
    protected void onStop() {
        stopConnectionCheck();
        super.onStop();
    }

    @Override
    public void onConnectionFailed() {
        super.onConnectionFailed();
        showToast(R.string.app_ro_err_conn_002, Toast.LENGTH_LONG);
        goToWifiSelect();
    }

    /**
     * The inherited onConnected runs before the hand-off. The from flag is set true, the firmware
     * version is read from the device config, and CLEAR_TOP with NEW_TASK reuses an existing
     * dashboard.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        Intent intent = new Intent(SkipConnectActivity.this, DashboardActivity.class);
        Bundle data = new Bundle();
        data.putString("deviceId", getConfig().getDeviceId());
        data.putInt("networkId", getNetId());
        data.putString("serverIp", getIpAddress());
        data.putBoolean("from", true);
        data.putInt("firmwareVersion", getConfig().getFirmwareVersion());
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(intent);
    }
}
