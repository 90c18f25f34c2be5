package co.galvoza.smartro.ui.wifi;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.scan.NetworkFilter;
import co.galvoza.smartro.scan.ScanResultList;
import co.galvoza.smartro.scan.ScannedDevice;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;

public class UpdateWifiSelectActivity extends BaseActivity {
    private static final String TAG = UpdateWifiSelectActivity.class.getSimpleName();
    SwipeRefreshLayout swipeRefresh;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;
    private ArrayList<String> ssidList;
    private ArrayAdapter<String> ssidAdapter;
    private MaterialBetterSpinner ssidSpinner;

    private String deviceUdid;

    private class UpdateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String ssid = ssidSpinner.getText().toString().trim();

            if (ssid.isEmpty()) {
                ssidSpinner.setError(getText(R.string.upd_wifi_err_select_no_wifi));
                ssidSpinner.requestFocus();

                return;
            }

            if (ssid.toLowerCase().contains("iot5")) {
                ssidSpinner.setError(getText(R.string.upd_wifi_err_select_iot5_wifi));
                ssidSpinner.requestFocus();

                return;
            }

            String password = passwordInput.getText().toString().trim();

            if (password.isEmpty()) {
                passwordLayout.setError(getString(R.string.upd_wifi_err_password));
                passwordInput.requestFocus();

                return;
            }

            passwordLayout.setErrorEnabled(false);

            Intent intent = new Intent(UpdateWifiSelectActivity.this,
                    UpdateWifiActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("udid", deviceUdid);
            bundle.putString("ssid", ssid);
            bundle.putString("password", password);

            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    final void loadWifiNetworks() {
        List<ScanResult> scanResults = new ArrayList<>();
        WifiManager wifiManager;
        WifiInfo wifiInfo;
        List<WifiConfiguration> configuredWifis;

        NetworkFilter networkFilter;

        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Check if wifi is enabled or not
        try {
            if (!wifiManager.isWifiEnabled()) {
                showToast(R.string.app_enable_wifi, Toast.LENGTH_LONG);
                //noinspection deprecation
                wifiManager.setWifiEnabled(true);
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());

            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            onBackPressed();

            return;
        }

        // Start a wifi scan operation
        if (!wifiManager.startScan()) {
            showToast(R.string.upd_wifi_scan_wifi_failed, Toast.LENGTH_LONG);

            return;
        }

        scanResults = wifiManager.getScanResults();
        wifiInfo = wifiManager.getConnectionInfo() ;
        configuredWifis = wifiManager.getConfiguredNetworks();

        ScanResultList scanResultList = new ScanResultList();
        scanResultList.setResults(scanResults);

        networkFilter = new NetworkFilter();
        ssidList.clear();

        for (ScannedDevice device: networkFilter.filter(scanResultList.getResults(), wifiInfo, configuredWifis).getDevices()) {
            String ssid = device.getSsid();
            if (ssid.toLowerCase().contains("iot5")) {
                continue;
            }

            ssidList.add(ssid);
        }

        ssidAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // Check if bundle exists
        if (bundle == null) {
            Log.e(TAG, "No bundle found");

            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            onBackPressed();

            return;
        }

        // Read UDID from bundle
        deviceUdid = bundle.getString("udid");

        // Check if the udid is correct
        if (deviceUdid == null) {
            Log.e(TAG, "UDID not available in bundle");

            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            onBackPressed();

            return;
        }

        // The bundle and udid are available
        setContentView(R.layout.activity_update_wifi_select);

        swipeRefresh = findViewById(R.id.upd_wifi_swipe_refresh_layout);

        // Set refresh listener
        swipeRefresh.setOnRefreshListener(new UpdateWifiRefreshListener(this));

        // Set password edit view and the error layout
        passwordLayout = findViewById(R.id.upd_wifi_layout_wifi_password);
        passwordInput = findViewById(R.id.upd_wifi_input_wifi_password);

        // Create an empty wifi list and connect it to the spinner adapter
        ssidList = new ArrayList<>();

        ssidAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, ssidList);

        // Set SSID dropdown
        ssidSpinner = findViewById(R.id.upd_wifi_spinner_ssid);
        ssidSpinner.setAdapter(ssidAdapter);

        // Set the update button click listener
        Button updateButton = findViewById(R.id.upd_wifi_btn_update);
        updateButton.setOnClickListener(new UpdateClickListener());

        // Load Wifi networks
        loadWifiNetworks();
    }

}
