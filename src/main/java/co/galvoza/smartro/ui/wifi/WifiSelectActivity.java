package co.galvoza.smartro.ui.wifi;

import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.net.SessionRequest;
import co.galvoza.smartro.scan.NetworkFilter;
import co.galvoza.smartro.scan.ScanResultList;
import co.galvoza.smartro.scan.ScannedDevice;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiSelectActivity extends BaseActivity {
    // Log tag
    private static final String TAG = WifiSelectActivity.class.getSimpleName();

    // Bundle variables
    private String deviceId;
    private String ssid;
    private String deviceName;

    private boolean deviceVerified = false;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefresh;
    private MaterialBetterSpinner ssidSpinner;
    private ArrayAdapter<String> ssidAdapter;
    private ArrayList<String> ssidList;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;

    private class PasswordTextWatcher implements TextWatcher {

        private View view;

        private PasswordTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            validatePassword();
        }
    }

    private class DeviceInfoResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            int status;

            try {
                JSONObject responseJson = new JSONObject(response);
                status = responseJson.getInt("status");

                if (status != 0) {
                    String error = responseJson.getString("error");
                    Log.e(TAG, "ERROR: " + error);

                    finishWithToast(R.string.app_server_error);

                    return;
                }

                // Verify information from the server
                JSONObject data = responseJson.getJSONObject("data");

                // Create a user device instance
                DeviceRecord userDevice = new DeviceRecord();

                // Set device information
                userDevice.setDeviceId(deviceId);
                userDevice.setManufacturerId(data.getString("manufacturer"));
                userDevice.setSsid(ssid);
                userDevice.setPassword(data.getString("password"));
                userDevice.setName(deviceName);

                userDevice.setMetrics(data.getJSONArray("metrics"));
                userDevice.setFirmwareVersion(data.getInt("firmware"));
                userDevice.setFirmwareStack(data.optString("fstack", ""));
                userDevice.setFirmwareProto(data.optString("fproto", ""));

                // Save the device in database
                DeviceDao.upsert(getDatabase(), userDevice);

                // Device is now saved
                deviceVerified = true;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());

                finishWithToast(R.string.app_server_error);
            }
        }
    }

    private class DeviceInfoErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            int errString;

            // Show error information to the user
            if (error instanceof NoConnectionError) {
                errString = R.string.wfs_err_device_info;
            } else {
                Log.e(TAG, error.toString());
                errString = R.string.app_server_error;
            }

            finishWithToast(errString);
        }
    }

    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            swipeRefresh.setRefreshing(true);

            loadWifiNetworks();

            swipeRefresh.setRefreshing(false);
        }
    }

    private class ConnectClickListener implements View.OnClickListener {

        @Override
        public void onClick(View button) {
            if (!validateSsid()) {
                return;
            }

            if (!validatePassword()) {
                return;
            }

            if (deviceVerified) {
                // Start activation
                Intent activateIntent = new Intent(WifiSelectActivity.this, ActivateRoActivity.class);

                // Pass the device and wifi data
                Bundle activateBundle = new Bundle();
                activateBundle.putString("udid", deviceId);
                activateBundle.putString("userWifiSsid", ssidSpinner.getText().toString());
                activateBundle.putString("userWifiPassword", passwordInput.getText().toString().trim());
                activateIntent.putExtras(activateBundle);

                // Replace the activity
                finish();
                activateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(activateIntent);

            }
            else {
                finishWithToast(R.string.wfs_err_device_info);
            }

        }
    }

    private class SkipClickListener implements View.OnClickListener {

        @Override
        public void onClick(View button) {
            if (deviceVerified) {
                // Skip wifi connection for now
                Intent skipIntent = new Intent(WifiSelectActivity.this, SkipConnectActivity.class);

                Bundle skipBundle = new Bundle();
                skipBundle.putString("udid", deviceId);
                skipIntent.putExtras(skipBundle);

                finish();
                skipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(skipIntent);
            }
            else {
                finishWithToast(R.string.wfs_err_device_info);
            }
        }
    }

    private void focusAndShowKeyboard(View view) {
        if (!view.requestFocus())
            return;

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void finishWithToast(int string) {
        Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG).show();

        Intent homeIntent = new Intent(WifiSelectActivity.this,
                ScanDevicesActivity.class);

        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        finish();
        startActivity(homeIntent);
    }

    // Get device info by its udid and fetch its manufacturer and password
    private void verifyDevice() {
        // Avoid sending request if the device already exists
        if (DeviceDao.exists(getDatabase(), deviceId)) {
            deviceVerified = true;
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying...");
        progressDialog.setCancelable(false);

        // Show progress
        progressDialog.show();


        // Send request to fetch device information
        SessionRequest deviceInfoRequest = new SessionRequest(
                Request.Method.GET,
                "https://device-service.example/app/things/v2/getDeviceInfo?udid=" + deviceId,
                preferences.getString("user_session_id", ""),
                new DeviceInfoResponseListener(),
                new DeviceInfoErrorListener());

        Log.i(TAG, "Verifying and fetching device details");
        SmartROApp.getInstance().addToRequestQueue(deviceInfoRequest);
    }

    private void loadWifiNetworks() {
        List<ScanResult> scanResults = new ArrayList<>();
        WifiManager wifiManager = (WifiManager)this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = null;
        List<WifiConfiguration> wifiConfigurations = null;

        try {
            // Check if wifi is enabled or not
            if (!wifiManager.isWifiEnabled()) {
                Toast.makeText(getApplicationContext(), R.string.wfs_enable_wifi,
                        Toast.LENGTH_LONG).show();
                wifiManager.setWifiEnabled(true);
            }

            // Start wifi scan and get results
            if (wifiManager.startScan()) {
                scanResults = wifiManager.getScanResults();
            }

            wifiInfo = wifiManager.getConnectionInfo();
            wifiConfigurations = wifiManager.getConfiguredNetworks();

        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // Using the scan results create a scan result list
        ScanResultList scanResultList = new ScanResultList();
        scanResultList.setResults(scanResults);

        // Create a network filter and get devices from the scan results
        NetworkFilter networkFilter = new NetworkFilter();
        ssidList.clear();

        for (ScannedDevice device: networkFilter.filter(scanResultList.getResults(),
                wifiInfo, wifiConfigurations).getDevices()) {
            String ssid = device.getSsid();

            if (ssid.toLowerCase().contains("iot5")) {
                continue;
            }

            ssidList.add(ssid);
        }

        ssidAdapter.notifyDataSetChanged();
    }

    private boolean validatePassword() {
        String password = passwordInput.getText().toString().trim();

        if (password.isEmpty()) {
            passwordLayout.setError(getString(R.string.wfs_err_password));
            focusAndShowKeyboard(passwordInput);

            return false;
        }

        passwordLayout.setErrorEnabled(false);

        return true;
    }

    private boolean validateSsid() {
        if (ssidSpinner.getText().toString().isEmpty()) {
            ssidSpinner.setError(getText(R.string.wfs_err_select_no_wifi));
            focusAndShowKeyboard(ssidSpinner);

            return false;
        }

        if (ssidSpinner.getText().toString().toLowerCase().equals("iot5")) {
            ssidSpinner.setError(getText(R.string.wfs_err_select_iot5_wifi));
            focusAndShowKeyboard(ssidSpinner);

            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_select);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            deviceId = bundle.getString("deviceId");
            ssid = bundle.getString("ssid");
            deviceName = bundle.getString("deviceName");
        }

        verifyDevice();

        swipeRefresh = findViewById(R.id.swipe_refresh_layout);

        // Set refresh listener
        swipeRefresh.setOnRefreshListener(new RefreshListener());

        // Set password edit view and the error layout
        passwordInput = findViewById(R.id.wifi_password);
        passwordInput.addTextChangedListener(new PasswordTextWatcher(passwordInput));

        passwordLayout = findViewById(R.id.input_layout_wifi_password);

        // Set up connect button and it's listener
        Button connectButton = findViewById(R.id.btn_connect);
        connectButton.setOnClickListener(new ConnectClickListener());

        // Set up skip button and it's listener
        Button skipButton = findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new SkipClickListener());

        // Create an empty wifi list and connect it to the spinner adapter
        ssidList = new ArrayList<>();

        ssidAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, ssidList);

        // Set SSID dropdown
        ssidSpinner = findViewById(R.id.wfs_spinner_ssid);
        ssidSpinner.setAdapter(ssidAdapter);

        // Load Wifi networks
        loadWifiNetworks();
    }

    @Override
    protected void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }
}
