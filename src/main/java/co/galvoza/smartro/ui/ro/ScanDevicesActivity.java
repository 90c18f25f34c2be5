/*
 * Lets the user find a device in one of two ways: a Wi-Fi scan, where networks whose SSID contains
 * "iot5" are parsed into list rows, or a QR code carrying a JSON "GALVOZA-ID". Tapping a list row
 * goes straight to Wi-Fi selection. A QR ID already stored locally as owned opens the dashboard;
 * any other ID is posted for verification, and the reply becomes a DeviceRecord that is upserted
 * before the activity moves on to the dashboard or Wi-Fi selection. The devices list is shared
 * with its adapter, so every change to it is followed by notifyDataSetChanged. A progress dialog
 * covers the verify request and is dismissed on reply, on error or in onStop.
 */
package co.galvoza.smartro.ui.ro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.WifiScanActivity;
import co.galvoza.smartro.scan.ScannedDevice;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.NavigationDrawerSetup;
import co.galvoza.smartro.ui.user.AddAddressActivity;
import co.galvoza.smartro.ui.wifi.WifiSelectActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans for nearby devices over Wi-Fi or by QR code and verifies them with the backend.
 */

public class ScanDevicesActivity extends WifiScanActivity {

    private static String LOG_TAG = "ScanDevicesActivity";
    private SwipeRefreshLayout refreshLayout;
    private TextView devicesFoundText;
    private IconTextView scanSpinner;
    ViewPager viewPager;
    private ProgressDialog progressDialog;
    /**
     * Each entry maps "ssid", "name" and "udid" to strings. This same list instance is handed to
     * deviceAdapter, so the adapter shows every add or clear once it is notified.
     */
    private ArrayList<HashMap<String, String>> devices;
    private DeviceListAdapter deviceAdapter;
    /**
     * Used only to switch Wi-Fi on when a scan finishes with result code -13.
     */
    private WifiManager wifiManager;


    /**
     * Adding device to sharedpreference.
     * @param udid device udid
     * @param deviceName devicename
     */
    private void saveUserDevice(String udid, String deviceName) {
        // The stored value is one JSON object keyed by UDID, so saving a UDID that is already
        // there replaces its name rather than adding a second entry. A missing preference starts
        // from an empty object.
        try {
            final JSONObject userDevices = new JSONObject(preferences.getString(
                    "user_devices", "{}"));
            userDevices.put(udid, deviceName);
            preferences.edit().putString("user_devices",
                    userDevices.toString()).apply();
        } catch (final JSONException ex) {
            // If the stored text cannot be parsed or the put fails, nothing is written and the old
            // preference stays as it was.
            Log.e(LOG_TAG, "Unable to save data in the prefs");
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_devices);

        DrawerLayout drawerLayout = findViewById(R.id.DrawerLayout);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        NavigationView navigationView = findViewById(R.id.navigation_view);

        toolbar.setTitle(R.string.snd_activity_title);
        setSupportActionBar(toolbar);

        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout, toolbar, navigationView);

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        // A pull-to-refresh clears the list and starts a new scan through resetScan.
        refreshLayout.setOnRefreshListener(new DeviceRefreshListener());

        viewPager = findViewById(R.id.viewPagerScanDevices);
        // The pager has two pages, built from views that already exist in this layout; page 1 also
        // decides how onBackPressed behaves.
        viewPager.setAdapter(new ScanPagerAdapter());
        viewPager.addOnPageChangeListener(new EmptyPageChangeListener(this));
        Button startScanButton = findViewById(R.id.btn_start_scan);
        startScanButton.setOnClickListener(new ShowScanPageClickListener(this));
        Button scanQrButton = findViewById(R.id.btn_scan_qr);
        scanQrButton.setOnClickListener(new StartScanClickListener(this));

        scanSpinner = findViewById(R.id.scan_spinner);
        devicesFoundText = findViewById(R.id.devices_found);

        // The list must exist before the adapter is built, because the adapter keeps this exact
        // instance rather than a copy.
        devices = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(devices);
        ListView deviceList = findViewById(R.id.lv_snd_devices);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new DeviceItemClickListener());

        // Ask the user to add an address if none is saved yet.
        try {
            // A missing preference reads as an empty array and so triggers the notification; text
            // that is not a JSON array is only logged, and no notification is shown.
            JSONArray userAddresses = new JSONArray(getAppPreferences().getString("user_addr", "[]"));
            if (userAddresses.length() == 0) {
                showAddAddressNotification();
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.toString());
        }
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }

    /**
     * Clears the found devices and scans the networks again.
     */
    public void resetScan() {
        // The spinner is shown and the count text hidden until finishScan runs. The list is
        // emptied first so that the new scan's rows do not pile onto the old ones.
        scanSpinner.setVisibility(View.VISIBLE);
        devicesFoundText.setVisibility(View.GONE);
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        scanNetworks();
    }

    /**
     * Call the parent to handle the error states and for non error call back the list of scan
     * devices.
     * @param resultCode error code of scan result
     * @param scanResults list of networks found during a scan.
     */

    @Override
    protected void finishScan(int resultCode, List<ScannedDevice> scanResults) {
        // The parent handles the result first. The spinner is then hidden for every result code,
        // including the error codes that return early below.
        super.finishScan(resultCode, scanResults);

        scanSpinner.setVisibility(View.GONE);

        // Each listed negative code gets exactly one recovery action and returns before the list
        // is touched. Any other nonzero code only hides the spinner and leaves the list and count
        // text unchanged.
        if (resultCode == -10) {
            requestLocationPermission();
            return;
        }

        if (resultCode == -11) {
            showLocationSharingDialog();
            return;
        }

        if (resultCode == -12) {
            showToast(R.string.app_disable_hotspot, Toast.LENGTH_LONG);
            return;
        }

        if (resultCode == -13) {
            wifiManager.setWifiEnabled(true);
            showToast(R.string.app_enable_wifi, Toast.LENGTH_LONG);
            return;
        }

        if (resultCode == -14) {
            showToast(R.string.app_wifi_scan_failed, Toast.LENGTH_LONG);
            return;
        }

        // Only code 0 reads scanResults. Matching rows are appended, so entries stay until
        // resetScan clears them.
        if (resultCode == 0) {
            for (ScannedDevice scannedDevice : scanResults) {
                String device = scannedDevice.getSsid();
                // The match ignores case, so "IOT5" and "iot5" both count.
                if (device.toLowerCase().contains("iot5")) {
                    HashMap<String, String> newHashMap = new HashMap<>();
                    String ssid = scannedDevice.getSsid();
                    try {
                        // The SSID is split on each hyphen, and part 1 is taken as the model and
                        // part 2 as the UDID. For example, "IOT5-M1-ABCD1234" gives model "M1" and
                        // UDID "ABCD1234", so the display name is "M1-1234".
                        String[] arr = ssid.split("[-]");
                        String model = arr[1]; // model
                        String udid = arr[2]; // UDID

                        newHashMap.put("ssid", scannedDevice.getSsid());
                        String deviceName = model + "-" + udid.substring(udid.length() - 4);
                        newHashMap.put("name", deviceName);
                        newHashMap.put("udid", udid);
                        devices.add(newHashMap);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error " + e.getMessage());
                    }
                }
            }
            // The count covers the whole list, including rows kept from earlier results.
            int devicesCount = devices.size();
            Log.d(LOG_TAG, "Number of RO nearby = " + devices.size());
            // Exactly one device shows the single-device text, 3 devices show "3 " followed by the
            // suffix string, and 0 shows the no-device text.
            if (devicesCount == 1) {
                devicesFoundText.setText(getString(R.string.snd_scan_single_device_status));
            } else if (devicesCount > 1) {
                devicesFoundText.setText(devicesCount + " " + getString(R.string.snd_scan_multi_devices_suffix));
            } else {
                devicesFoundText.setText(getString(R.string.snd_scan_no_device_status));
            }

            devicesFoundText.setVisibility(View.VISIBLE);
            deviceAdapter.notifyDataSetChanged();
        }
    }
    /**
     * We first check if we are able to validate the UDID based on
     * information present in the database and report to the user
     * accordingly. If we are not able to find a UDID on the application,
     * we will contact the Backends and use those details
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        String scannedContents;

        // A non-OK result shows the QR error toast and returns before the ZXing result is parsed.
        if (resultCode != RESULT_OK) {
            Log.w(LOG_TAG, "Unable to complete scan");
            showToast(R.string.snd_err_qr_scan, Toast.LENGTH_LONG);
            return;
        }

        // ZXing returns null when the request code is not its own, and that result is handed to
        // the parent unchanged.
        IntentResult scanIntent = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanIntent == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        final String scannedQRCode = scanIntent.getContents();

        try {
            // The code must be a JSON object with an GALVOZA-ID string. Anything else falls through
            // to the error toast at the end.
            final JSONObject jsonQR = new JSONObject(scannedQRCode);
            // Contents that are not a JSON object, or that lack a string "GALVOZA-ID", throw
            // JSONException and fall through to the toast at the end.
            scannedContents = jsonQR.getString("GALVOZA-ID");

            // Only a stored record that is marked as owned skips the backend, and it opens the
            // dashboard with refresh false. A record that is not owned, or no record at all, goes
            // on to verification.
            final DeviceRecord existingDevice = DeviceDao.findByUdid(getDatabase(), scannedContents);
            if (existingDevice != null && existingDevice.isOwnedByUser()) {
                Intent dashboardIntent = new Intent(this, DashboardActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("deviceId", scannedContents);
                bundle.putBoolean("refresh", false);
                dashboardIntent.putExtras(bundle);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                finish();
                startActivity(dashboardIntent);
                return;
            }

            // The dialog is shown before the request is queued, so the response and error
            // listeners always have one to dismiss.
            showVerifying();

            // The session ID defaults to an empty string when none is stored. The scanned ID goes
            // both into the request body and into the response listener, which needs it to build
            // the record.
            ScanDeviceVerifyRequest verifyRequest = new ScanDeviceVerifyRequest(this, Request.Method.POST, "https://backend.example/app/things/verifyScan", getAppPreferences().getString("user_session_id", ""), new VerifyResponseListener(scannedContents), new VerifyErrorListener(), scannedContents);
            SmartROApp.getInstance().addToRequestQueue(verifyRequest);
            // Returning here keeps the trailing toast for JSON failures only.
            return;
        } catch (JSONException ex) {
            Log.e(LOG_TAG, ex.toString());
        }

        showToast(R.string.snd_err_qr_scan, Toast.LENGTH_LONG);
    }

    /**
     * Handles the backend's verification response for a scanned device. If the response
     * cannot be read, we show an error dialog.
     */
    private class VerifyResponseListener implements Response.Listener<String> {
        /**
         * The scanned ID becomes the record's device ID and supplies the last four characters of
         * its name.
         */
        private String udid;

        VerifyResponseListener(String deviceId) {
            udid = deviceId;
        }

        @Override
        public void onResponse(String response) {
            // The dialog is dismissed before parsing, so it closes on both the success path and
            // the parse-failure path.
            dismissProgress();
            JSONObject jsonResponse;

            try {
                jsonResponse = new JSONObject(response);

                // The keys manufacturer, model, metrics, firmware, amc_start_date, amc_days and
                // quick_view are read with getters that throw when a key is missing or has the
                // wrong type, and any such failure ends in the dialog below. The opt keys fall
                // back to empty strings.
                final DeviceRecord deviceRecord = new DeviceRecord();
                deviceRecord.setDeviceId(udid);
                deviceRecord.setManufacturerId(jsonResponse.getString("manufacturer"));
                deviceRecord.setSsid(jsonResponse.optString("ssid", ""));
                deviceRecord.setPassword(jsonResponse.optString("password", ""));

                // The name is the model followed by the last four characters of the UDID.
                String modelName = jsonResponse.getString("model");
                // For example, model "M1" and UDID "ABCD1234" give the name "M1-1234", the same
                // form the Wi-Fi scan builds.
                String name = modelName + "-" + udid.substring(udid.length() - 4);

                deviceRecord.setName(name);
                deviceRecord.setMetrics(jsonResponse.getJSONArray("metrics"));
                deviceRecord.setFirmwareVersion(jsonResponse.getInt("firmware"));
                deviceRecord.setFirmwareStack(jsonResponse.optString("fstack", ""));
                deviceRecord.setFirmwareProto(jsonResponse.optString("fproto", ""));
                deviceRecord.setInvoiceUrl(jsonResponse.optString("invoice_url"));
                deviceRecord.setAmcStartDate(jsonResponse.getString("amc_start_date"));
                deviceRecord.setAmcDays(jsonResponse.getInt("amc_days"));
                deviceRecord.setActivationTs(jsonResponse.optString("timestamp"));
                // The user's own network fields start empty and are filled only on the wifi path
                // when internet_info is present.
                deviceRecord.setUserSsid("");
                deviceRecord.setUserPassword("");
                deviceRecord.setSync(false);

                // This is read before any branch runs, so a missing flag throws before anything is
                // upserted.
                final boolean quickView = jsonResponse.getBoolean("quick_view");

                // The firmware stack, compared without regard to case, decides the flow. A stack
                // other than wifi, gsm or qr saves nothing and navigates nowhere; only the address
                // check below runs.
                if (deviceRecord.getFirmwareStack().equalsIgnoreCase("wifi")) {
                    final JSONObject userInternetInfo = jsonResponse.optJSONObject("internet_info");

                    if (userInternetInfo != null) {
                        deviceRecord.setUserSsid(userInternetInfo.optString("ssid", ""));
                        deviceRecord.setUserPassword(userInternetInfo.optString("password", ""));
                    }

                    // On the wifi path a true quick_view stores the device as not owned, shows a
                    // toast and opens the dashboard. With no internet_info, the device is stored
                    // as not owned and the user picks a network for it. Otherwise it is stored as
                    // owned, added to "user_devices" and the dashboard opens.
                    if (quickView) {
                        deviceRecord.setOwnedByUser(false);
                        DeviceDao.upsert(getDatabase(), deviceRecord);
                        showToast(R.string.snd_err_already_registered_msg, Toast.LENGTH_LONG);
                        openDashboard(udid, true);
                    } else if (userInternetInfo == null) {
                        deviceRecord.setOwnedByUser(false);
                        DeviceDao.upsert(getDatabase(), deviceRecord);
                        openWifiSelect(udid, deviceRecord.getSsid(), name);
                    } else {
                        deviceRecord.setOwnedByUser(true);
                        DeviceDao.upsert(getDatabase(), deviceRecord);
                        saveUserDevice(udid, name);
                        openDashboard(udid, true);
                    }
                } else if (deviceRecord.getFirmwareStack().equalsIgnoreCase("gsm")) {
                    // On the gsm path the dashboard opens in both cases with refresh true.
                    // quick_view only decides ownership, the "user_devices" entry and the toast.
                    if (quickView) {
                        deviceRecord.setOwnedByUser(false);
                        DeviceDao.upsert(getDatabase(), deviceRecord);
                        showToast(R.string.snd_err_already_registered_msg, Toast.LENGTH_LONG);
                    } else {
                        deviceRecord.setOwnedByUser(true);
                        DeviceDao.upsert(getDatabase(), deviceRecord);
                        saveUserDevice(udid, name);
                    }
                    openDashboard(udid, true);
                } else if (deviceRecord.getFirmwareStack().equalsIgnoreCase("qr")) {
                    // On the qr path ownership is the inverse of quick_view, and unlike the other
                    // stacks the dashboard opens with refresh false.
                    deviceRecord.setOwnedByUser(!quickView);
                    DeviceDao.upsert(getDatabase(), deviceRecord);

                    if (!quickView) {
                        saveUserDevice(udid, name);
                    } else {
                        showToast(R.string.snd_err_already_registered_msg, Toast.LENGTH_LONG);
                    }
                    openDashboard(udid, false);
                }

                // This runs after the branch, even though openDashboard or openWifiSelect has
                // already called finish.
                try {
                    JSONArray userAddresses = new JSONArray(getAppPreferences().getString("user_addr", "[]"));
                    if (userAddresses.length() == 0) {
                        showAddAddressNotification();
                    }
                } catch (JSONException ex) {
                    Log.e(LOG_TAG, ex.toString());
                }
            } catch (final JSONException ex) {
                Log.e(LOG_TAG, ex.toString());
                dismissProgress();

                final MaterialDialog.Builder dialog = new MaterialDialog.Builder(ScanDevicesActivity.this);
                dialog.title(R.string.snd_err_verification_failed_title);
                dialog.cancelable(true);
                dialog.content(R.string.snd_err_verification_msg);
                dialog.neutralText(R.string.app_option_ok);
                dialog.show();
            }
        }
    }

    /**
     * Error response handler.
     */
    private class VerifyErrorListener implements Response.ErrorListener {
        /**
         * Picks the dialog text by error type. A connection failure shows the no-internet text, a
         * server error with a body shows that body, and every other case keeps the generic
         * verification message.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(LOG_TAG, error.toString());

            dismissProgress();

            final MaterialDialog.Builder dialog;

            CharSequence errMsg = getText(R.string.snd_err_verification_msg);

            if (error instanceof NoConnectionError) {
                errMsg = getText(R.string.app_no_internet);
            } else if (error instanceof ServerError) {
                byte[] errBody = error.networkResponse.data;

                if (errBody != null) {
                    try {
                        // The raw body is decoded as UTF-8 and shown as is. If decoding fails, the
                        // generic message stays.
                        errMsg = new String(errBody, "UTF-8");
                        Log.e(LOG_TAG, errMsg.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            dialog = new MaterialDialog.Builder(ScanDevicesActivity.this);
            dialog.title(R.string.snd_err_verification_failed_title);
            dialog.cancelable(true);
            dialog.content(errMsg);
            dialog.neutralText(R.string.app_option_ok);
            dialog.show();
        }

    }

    /**
     * The target reads the extras "deviceId", "ssid" and "deviceName". Calling finish before
     * startActivity leaves no scan screen behind to return to.
     */
    private void openWifiSelect(String deviceId, String ssid, String deviceName) {
        Intent wifiSelectIntent = new Intent(this, WifiSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putString("ssid", ssid);
        bundle.putString("deviceName", deviceName);
        wifiSelectIntent.putExtras(bundle);
        wifiSelectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        wifiSelectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(wifiSelectIntent);
    }

    /**
     * This function takes a deviceId and then shows dashboard for those devices.
     * @param deviceId id of the device.
     * @param scanMode whether the dashboard should refresh.
     */
    private void openDashboard(String deviceId, boolean scanMode) {
        // scanMode travels as the "refresh" extra. The local-owned QR path in onActivityResult
        // builds the same intent inline with refresh false.
        Intent dashboardIntent = new Intent(this, DashboardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", deviceId);
        bundle.putBoolean("refresh", scanMode);
        dashboardIntent.putExtras(bundle);
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(dashboardIntent);
    }

    /**
     * Setting the field to null makes repeated calls do nothing, so the response handler, its
     * failure path, the error listener and onStop can each call this.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Keeps a reference to the activity's list rather than a copy, so it reflects changes once
     * notifyDataSetChanged is called.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> devices;
        private LayoutInflater inflater;

        DeviceListAdapter(ArrayList<HashMap<String, String>> devices) {
            this.devices = devices;
            inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item ID, so IDs change whenever the list is cleared
            // or reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only its name text is reset; a new row is inflated with
            // no parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_row, null);
            }

            ((TextView) convertView.findViewById(R.id.snd_tv_ro_name)).setText(
                    devices.get(position).get("name")
            );

            return convertView;
        }
    }

    private class DeviceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // These three keys are exactly the ones finishScan puts into each row, so every value
            // here comes from the parsed SSID.
            Map<String, String> tapped = devices.get(position);
            openWifiSelect(tapped.get("udid"), tapped.get("ssid"), tapped.get("name"));
        }
    }

    private class DeviceRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // The pull indicator is cleared as soon as resetScan returns; the scanSpinner that
            // resetScan shows is hidden again in finishScan.
            refreshLayout.setRefreshing(true);
            resetScan();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Serves two pages that are already present in the activity layout instead of inflating new
     * ones. isViewFromObject compares by identity, so the returned view itself serves as the page
     * key.
     */
    private class ScanPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int pageId;

            // Position 0 is the scan start page and position 1 is the Wi-Fi device list.
            switch (position) {
                case 0:
                    pageId = R.id.layout_scan;
                    break;

                case 1:
                    pageId = R.id.layout_scan_wifi_devices;
                    break;

                default:
                    pageId = 0;
            }

            return findViewById(pageId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Show progress dialog
     */
    private void showVerifying() {
        // The dialog cannot be cancelled, so only dismissProgress closes it while verification
        // runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Verifying...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Show a notification to enter address.
     */
    private void showAddAddressNotification() {
        // The pending intent uses request code 1 and can fire once. The notification ID is also 1,
        // so showing it again replaces the earlier notification instead of adding another.
        Intent notificationIntent = new Intent(this, AddAddressActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification manager, nothing is shown and nothing is logged.
        if (mNotificationManager != null) {
            // From Android O on, a channel is required. The same string resource serves as its ID
            // and its name, and creating a channel that already exists with that ID does not add a
            // duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(getString(R.string.app_notif_channel_default), getText(R.string.app_notif_channel_default), importance);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ScanDevicesActivity.this, getString(R.string.app_notif_channel_default));
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSmallIcon(R.drawable.ic_ro);
            mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
            mBuilder.setContentTitle(getString(R.string.app_notif_address_title));
            mBuilder.setContentText(getText(R.string.app_notif_address_body));
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSound(uri);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle());
            mBuilder.setAutoCancel(true);
            mNotificationManager.notify(1, mBuilder.build());
        }
    }

    @Override
    protected void onStop() {
        // Any verification dialog still showing is closed when the activity stops, and the field
        // is cleared before the parent's onStop runs.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // From the Wi-Fi list page, Back returns to the scan page; only on the scan page does it
        // apply the slide animation and leave the activity.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(0);
        } else {
            overridePendingTransition(R.anim.anim_slide_in_right,
                    R.anim.anim_slide_out_right);
            super.onBackPressed();
        }
    }
}
