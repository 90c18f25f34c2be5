/*
 * Shows the settings of one device identified by the "udid" extra, loading its record from the
 * local database through DeviceDao. onCreate toasts and leaves when the extra or the record can't
 * be loaded. Otherwise it fills in the name, the id and the stored WiFi credentials. It reveals
 * the WiFi card and the change button only for a nonzero firmware version on a "wifi" stack, and
 * the reset button only for a device the user owns. Both buttons get click listeners whether shown
 * or not. ensureWifiEnabled checks, partly through reflection, that no hotspot is on and that WiFi
 * is enabled.
 */
package co.galvoza.smartro.ui.ro;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.NavigationDrawerSetup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;

public class DeviceSettingsActivity extends BaseActivity {

    static final String TAG = DeviceSettingsActivity.class.getSimpleName();
    String deviceUdid;
    DeviceRecord device;
    ProgressDialog progressDialog;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Set in onCreate after the extras are checked; ensureWifiEnabled reads it.
     */
    private WifiManager wifiManager;

    /*
     * Ensure WIFI is enabled
     */
    final boolean ensureWifiEnabled() {
        // Stays false if isWifiApEnabled can't be found or invoked, so such devices are treated as
        // having no hotspot.
        boolean hasWifiHotspot = false;
        // Check whether WIFI Hotspot is enabled
        try {
            // isWifiApEnabled is not public WifiManager API, so it is looked up on the runtime
            // class and invoked by reflection.
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            hasWifiHotspot = (Boolean) method.invoke(wifiManager);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignore) {}
        if (hasWifiHotspot) {
            showToast(R.string.app_disable_hotspot, Toast.LENGTH_LONG);
            return false;
        } else if (!this.wifiManager.isWifiEnabled()) {
            Log.w(TAG, "Wifi is off");
            showToast(R.string.dc_err_wifi_off, Toast.LENGTH_LONG);
            // Asks the system to turn WiFi on but still returns false, so the caller has to check
            // again before going on.
            this.wifiManager.setWifiEnabled(true);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, and the slide-right transition is then
        // applied to the exit.
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Each failure path shows a toast, leaves through onBackPressed and returns before
        // setContentView, so no view is looked up.
        if (extras == null) {
            Log.e(TAG, "No bundle is passed");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            onBackPressed();
            return;
        }
        deviceUdid = extras.getString("udid");
        if (deviceUdid == null) {
            Log.e(TAG, "UDID not available in bundle");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            onBackPressed();
            return;
        }
        this.wifiManager = (WifiManager) this.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        setContentView(R.layout.activity_device_settings);
        drawerLayout = findViewById(R.id.DrawerLayout);
        toolbar = findViewById(R.id.tool_bar);
        navigationView = findViewById(R.id.navigation_view);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.ds_activity_title);
        TextView tvDeviceRoName = findViewById(R.id.profile_tv_ro_name);
        TextView tvDeviceId = findViewById(R.id.device_id);
        Button btnChangeWiFi = findViewById(R.id.btn_change_wifi);
        Button btnResetDevice = findViewById(R.id.btn_reset_device);
        TextView tvDeviceSsid = findViewById(R.id.wifi_ssid);
        TextView tvDevicePassword = findViewById(R.id.ds_tv_wifi_pass);
        try {
            // A JSONException while reading the stored record ends the screen the same way a
            // missing extra does.
            device = DeviceDao.findByUdid(getDatabase(), deviceUdid);
            tvDeviceRoName.setText(device.getName());
            tvDeviceId.setText(deviceUdid);
            tvDeviceSsid.setText(device.getUserSsid());
            tvDevicePassword.setText(device.getUserPassword());
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            onBackPressed();
            return;
        }
        // show WiFi details and Change WiFi button for devices with a WiFi firmware
        if (device.getFirmwareVersion() != 0 ) {
            if (device.getFirmwareStack().equalsIgnoreCase("wifi")) {
                CardView cv = this.findViewById(R.id.settings_card_wifi_info);
                cv.setVisibility(View.VISIBLE);
                btnChangeWiFi.setVisibility(View.VISIBLE);
            }
        }
        if (device.isOwnedByUser()) {
            btnResetDevice.setVisibility(View.VISIBLE);
        }
        btnChangeWiFi.setOnClickListener(new OpenWifiUpdateListener(this));
        btnResetDevice.setOnClickListener(new RemoveDeviceClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout, toolbar, navigationView);
    }

}
