/*
 * Signs a user in with a ten-digit phone number and a password, then seeds local state from the
 * server's reply and moves on to the main flow. attemptLogin validates both fields and requires a
 * stored fcm_id before login posts the phone number, password and fcm_id. Meanwhile the button is
 * hidden behind a progress bar until a failure restores it. On success the session, profile, raw
 * address list and a udid-to-name map go into preferences, and every returned device is upserted
 * into the database. The task is then cleared and the user goes to the dashboard for the first
 * device or, with no devices, to the scan screen.
 */
package co.galvoza.smartro.ui.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.AppHeaderRequest;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private TextInputLayout phoneLayout;
    private TextInputLayout passwordLayout;
    private TextInputEditText phoneInput;
    private TextInputEditText passwordInput;
    private ProgressBar progressBar;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        phoneLayout = findViewById(R.id.input_layout_phone);
        passwordLayout = findViewById(R.id.input_layout_password);
        phoneInput = findViewById(R.id.inputMobile);
        passwordInput = findViewById(R.id.input_password);
        progressBar = findViewById(R.id.loginProgressBar);

        // Each edit re-runs validation for its field, so error text updates while typing and a
        // failing field requests focus.
        phoneInput.addTextChangedListener(new PhoneTextWatcher());
        passwordInput.addTextChangedListener(new PasswordTextWatcher());

        TextView forgotPassLink = findViewById(R.id.forgot_pass);
        forgotPassLink.setOnClickListener(new ForgotPassClickListener(this));

        loginButton = findViewById(R.id.btn_login);
        // The forgot-password link and the login button are handed the activity so their listeners
        // can call back into it.
        loginButton.setOnClickListener(new LoginClickListener(this));

        // Store current app version
        int appVersion = preferences.getInt("app_version", 0);
        // The stored value is only raised, never lowered, so an existing value at or above the
        // constant is left as it is.
        if (appVersion < 1906040001) {
            preferences.edit().putInt("app_version", 1906040001).apply();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Parses the login reply. Every field read with get* must be present, or the whole reply is
     * treated as a server error.
     */
    private class LoginResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                JSONObject resp = new JSONObject(response);

                // Store session
                SharedPreferences.Editor editor = preferences.edit();
                // The edits are collected in one editor and applied only after the device loop
                // succeeds, so a bad reply stores nothing.
                editor.putString("user_session_id", resp.getString("session"));

                // Store user info
                editor.putString("user_name", resp.getString("name"));
                editor.putString("user_email", resp.getString("email"));
                editor.putString("user_phone", resp.getString("phone"));
                // The addresses are stored as the raw JSON string from the server, which
                // ManageAddressesActivity and AddAddressActivity later parse as an array.
                editor.putString("user_addr", resp.getString("addresses"));

                // Loop device list
                JSONArray devices = resp.getJSONArray("devices");
                List<DeviceRecord> deviceRecords = new ArrayList<>();
                JSONObject deviceIdsObj = new JSONObject();
                // Builds one DeviceRecord per returned device and records its udid-to-name pair in
                // deviceIdsObj.
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject device = devices.getJSONObject(i);
                    String udid = device.getString("udid");
                    DeviceRecord deviceRecord = new DeviceRecord();
                    deviceRecord.setDeviceId(udid);
                    deviceRecord.setManufacturerId(device.getString("manufacturer"));
                    // The SSID and password fall back to empty strings when absent, while fields
                    // read with get* must be present.
                    deviceRecord.setSsid(device.optString("ssid",""));
                    deviceRecord.setPassword(device.optString("password",""));
                    // The display name is the model plus the udid's last four characters; for
                    // example, model "RO" with udid "AB12CD34" gives "RO-CD34".
                    deviceRecord.setName(device.getString("model") + "-"
                            + udid.substring(udid.length() - 4));
                    deviceRecord.setMetrics(device.getJSONArray("metrics"));
                    deviceRecord.setFirmwareVersion(device.getInt("firmware"));
                    deviceRecord.setFirmwareStack(device.getString("fstack"));
                    deviceRecord.setFirmwareProto(device.getString("fproto"));
                    deviceRecord.setInvoiceUrl(device.getString("invoice_url"));
                    deviceRecord.setAmcStartDate(device.getString("amc_start_date"));
                    deviceRecord.setAmcDays(device.getInt("amc_days"));
                    deviceRecord.setActivationTs(device.optString("activation_ts"));
                    // Every record built here is marked as owned by the user and not yet synced.
                    deviceRecord.setOwnedByUser(true);
                    JSONObject internetInfo = device.getJSONObject("internet_info");
                    // The internet_info object is required, but its ssid and password may be
                    // absent and then become empty strings.
                    deviceRecord.setUserSsid(internetInfo.optString("ssid"));
                    deviceRecord.setUserPassword(internetInfo.optString("password"));
                    deviceRecord.setSync(false);
                    deviceRecords.add(deviceRecord);
                    deviceIdsObj.put(udid, deviceRecord.getName());
                }
                Intent activityIntent;
                // With at least one device, the devices are saved and the dashboard opens on the
                // first device in server order; otherwise the scan screen opens.
                if (deviceRecords.size() > 0) {
                    // Store list of user devices
                    DeviceDao.upsertAll(getDatabase(), deviceRecords);
                    editor.putString("user_devices", deviceIdsObj.toString());

                    activityIntent = new Intent(LoginActivity.this, DashboardActivity.class);
                    Bundle fragmentBundle = new Bundle();
                    fragmentBundle.putString("deviceId", deviceRecords.get(0).getDeviceId());
                    fragmentBundle.putBoolean("from", true);
                    activityIntent.putExtras(fragmentBundle);
                } else {
                    // Redirect to scan devices view
                    activityIntent = new Intent(LoginActivity.this, ScanDevicesActivity.class);
                }
                // The editor is applied before leaving, so the next activity can read the session
                // and device map.
                editor.apply();
                finish();
                // CLEAR_TASK with NEW_TASK replaces the whole task, so Back cannot return to the
                // login screen.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(activityIntent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                progressBar.setVisibility(View.GONE);
            } catch (JSONException e) {
                // A missing or mistyped key ends up here, and the button is restored so the user
                // can retry.
                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                Log.e(TAG, e.getMessage());
                loginButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class LoginErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The message follows the same rules as the other error listeners: a generic error,
            // no-internet for NoConnectionError, or the UTF-8 body of a ServerError when one
            // exists.
            CharSequence message = getText(R.string.app_server_error);
            if (error instanceof NoConnectionError) {
                message = getText(R.string.app_no_internet);
            } else if (error instanceof ServerError) {
                byte[] responseData = error.networkResponse.data;
                if (responseData != null) {
                    try {
                        message = new String(responseData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            showToast(message.toString(), Toast.LENGTH_LONG);
            Log.e(TAG, error.toString());
            // The login button and progress bar are swapped back so another attempt is possible.
            loginButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The soft-input mode that keeps the keyboard visible is set only if the view actually took
     * focus.
     */
    private void focusAndShowKeyboard(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /*************************************************************
     *                      Form validation
     *************************************************************/

    private boolean validatePhone() {
        // The trimmed number must be exactly ten ASCII digits. "9876543210" passes, while
        // "+919876543210" and "98765 43210" fail.
        String phone = phoneInput.getText().toString().trim();

        if (phone.isEmpty() || !isValidPhone(phone)) {
            phoneLayout.setError(getString(R.string.login_err_phone));
            focusAndShowKeyboard(phoneInput);
            return false;
        } else {
            // A valid value turns the layout's error off entirely rather than setting empty text.
            phoneLayout.setErrorEnabled(false);
        }
        return true;
    }

    private static boolean isValidPhone(String phone) {
        // The anchors make the whole string match, so extra characters anywhere cause a failure.
        return phone.matches("^[0-9]{10}$");
    }

    private boolean validatePassword() {
        // Any non-blank password passes; only a value that is empty after trimming is rejected.
        if (passwordInput.getText().toString().trim().isEmpty()) {
            passwordLayout.setError(getString(R.string.login_err_password));
            focusAndShowKeyboard(passwordInput);
            return false;
        } else {
            passwordLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Only afterTextChanged does any work, validating the phone on every edit.
     */
    private class PhoneTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            validatePhone();
        }
    }

    /**
     * Like the phone watcher, this validates the password after every edit.
     */
    private class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            validatePassword();
        }
    }

    /**
     * The checks run in order and each one can stop the attempt: phone first, then password, then
     * a stored fcm_id.
     */
    final void attemptLogin() {
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        if (!validatePhone()) {
            return;
        }

        if (!validatePassword()) {
            return;
        }

        String fcmId = preferences.getString("fcm_id", "");
        // With no stored fcm_id the attempt stops with the no-internet toast, and no request is
        // sent.
        if (fcmId.isEmpty()) {
            showToast(R.string.app_no_internet, Toast.LENGTH_SHORT);
            return;
        }

        // The button is hidden while the request is in flight, so it cannot be pressed twice.
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);

        // Login to server
        login(phone, password);
    }

    private void login(String phone, String password) {
        // The request carries the app headers of AppHeaderRequest, but there is no session yet
        // because it is created from this reply.
        AppHeaderRequest req = new AppHeaderRequest(Request.Method.POST,
                "https://backend.example/app/user/login",
                new LoginResponseListener(),
                new LoginErrorListener());
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        // The fcm_id is read from preferences again; attemptLogin has already ensured it is not
        // empty.
        params.put("fcm_id", preferences.getString("fcm_id", ""));
        req.setParams(params);
        SmartROApp.getInstance().addToRequestQueue(req);
    }
}
