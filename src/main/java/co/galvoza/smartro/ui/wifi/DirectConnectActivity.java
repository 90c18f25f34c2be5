/*
 * Connects to the device named by the udid extra and ends at the dashboard in each handled case.
 * When the link comes up, the dashboard receives the network id, the server IP and a direct flag
 * besides the device ID. When extras are missing, connect fails or the connection is lost, it
 * receives only the device ID and the from flag.
 */
package co.galvoza.smartro.ui.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.WifiConnectActivity;
import co.galvoza.smartro.ui.ro.DashboardActivity;

public class DirectConnectActivity extends WifiConnectActivity {
    /**
     * networkId, serverIp and direct are added only when connected is true; CLEAR_TOP with
     * NEW_TASK reuses an existing dashboard instead of stacking a new one.
     */
    private void goToDashboard(boolean connected) {
        Bundle data = new Bundle();
        data.putString("deviceId", getConfig().getDeviceId());
        data.putBoolean("from", true);
        if (connected) {
            data.putInt("networkId", getNetId());
            data.putString("serverIp", getIpAddress());
            data.putBoolean("direct", true);
        }

        finish();
        Intent intent = new Intent(DirectConnectActivity.this, DashboardActivity.class);
        intent.putExtras(data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getIntent().getExtras();

        if (params == null) {
            goToDashboard(false);
        } else {
            String udid = params.getString("udid");

            showGreeting(R.string.cc_connect_greeting);
            if (!connect(udid, true)) {
                showToast(R.string.app_ro_err_conn_001, Toast.LENGTH_LONG);
                goToDashboard(false);
            }
        }
    }

    /**
     * Stops the connection check whenever the activity leaves the foreground, including right
     * after the hand-off to the dashboard.
     */
    @Override
    protected void onStop() {
        stopConnectionCheck();
        super.onStop();
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        showToast(R.string.app_ro_err_conn_002, Toast.LENGTH_LONG);
        goToDashboard(false);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        showToast(R.string.dc_ro_connected, Toast.LENGTH_LONG);
        goToDashboard(true);
    }
}
