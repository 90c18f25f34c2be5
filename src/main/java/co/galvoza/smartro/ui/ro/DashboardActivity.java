/*
 * Shows the live state and upkeep status of one device, loaded from the local database by the id
 * in the launching intent. onCreate first builds cards from the device's metric list in initViews,
 * then fills them from stored data in updateViews. A refresh reads fresh state in one of two ways:
 * straight from the device's own web server when the phone is on the device's WiFi, or from the
 * cloud. On the cloud path, SuccessListener saves the reply and calls updateViews again.
 * RefreshHandler repeats the refresh every two minutes between onResume and onPause, and the
 * refreshing flag keeps refreshes from overlapping. Firmware version 0 devices show warranty and
 * AMC countdowns instead of sensor readings.
 */
package co.galvoza.smartro.ui.ro;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.net.SessionRequest;
import co.galvoza.smartro.service.LogoutService;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.ui.NavigationDrawerSetup;
import co.galvoza.smartro.ui.user.LoginActivity;
import co.galvoza.smartro.ui.wifi.DirectConnectActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.joanzapata.iconify.widget.IconTextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dynamic dashboard for RO devices.
 * It displays various data from RO device along with device maintenance details like filters status and warranty
 */
public class DashboardActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    static String TAG = "DashboardActivity";
    DeviceRecord device;
    /**
     * Created in onCreate in the GMT+5:30 zone. fetchDeviceState and updateViews each reset it to
     * the current time before use, so both read "now" from it.
     */
    Calendar calendar;
    Calendar lastUpdateTime;
    /**
     * Set by autoRefresh when a fetch starts, and while it is true further refresh requests are
     * ignored. The cloud listeners below clear it on every outcome, and autoRefresh clears it
     * itself when it has no source to read from.
     */
    boolean refreshing;
    int tapCount;
    /**
     * True when the activity was started with the "direct" extra. It blocks the cloud fallback in
     * autoRefresh and hides the direct-connect menu item. Together with a non-zero networkId, it
     * also makes onPause and onStop drop the device network.
     */
    private boolean directConnect;
    /**
     * WiFi network id taken from the intent. Bundle.getInt yields 0 when the extra is absent, and
     * onPause and onStop treat 0 as "no network to drop".
     */
    private Integer networkId;
    /**
     * Address of the device's web server, passed by autoRefresh to fetchDeviceState.
     */
    private String serverIp;
    /**
     * The three sensor flags are set by initViews only when the matching metric exists.
     * updateViews checks them before touching views that are looked up only in those cases and are
     * null otherwise.
     */
    private boolean hasLitresSensor;
    private boolean hasHoursSensor;
    private boolean hasTempProbeSensor;

    private DrawerLayout drawerLayout;
    private Toolbar toolBar;
    private NavigationView navigationView;
    private CoordinatorLayout coordinatorLayout;

    private com.github.anastr.speedviewlib.f speedometer;
    private TextView litresText;
    private TextView hoursText;
    private TextView timestampText;
    private TextView flowStatusText;
    private TextView waterLevelText;
    private TextView powerStateText;

    /// RO status
    private IconTextView powerStateIcon;
    private TextView lpsText;
    private IconTextView lpsIcon;
    private IconTextView flowStatusIcon;
    private TextView tempTdsText;
    private TextView litresTextC;
    private IconTextView flowStatusIconC;
    private TextView flowStatusTextC;


    /// Refresh
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created once in onResume and kept across pauses; onPause only stops its polling.
     */
    private RefreshHandler refreshHandler;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    /// Warranty and AMC
    private DonutProgress donutProgress;

    /// Filters
    List<String> filterNames;
    int litresDisplayed = 0;
    /**
     * Latest hours and litres readings, kept between updateViews calls, from which the filter
     * loops derive usage. For firmware 0 devices, hoursValue holds the hours since activation
     * instead.
     */
    int hoursValue = 0;
    int litresValue = 0;
    private TextView tempProbeText;

    /**
     * Maps a filter metric's name to the arc inflated for it in initViews, and updateViews updates
     * only names found here. filterNames holds the labels of the same metrics in metric order and
     * serves as the filter dialog's item list.
     */
    Map<String, ArcProgress> filterProgressBars;

    /**
     * Initialize main layout views, lists and ui elements
     * @param title : Dashboard title
     */
    private void initViews(String title) {
        // Must run after device is loaded, since it reads the firmware version, manufacturer id
        // and metric list. It also fills filterNames and filterProgressBars, which updateViews and
        // the filter dialog rely on.
        drawerLayout = findViewById(R.id.DrawerLayout);
        toolBar = findViewById(R.id.tool_bar);
        toolBar.setTitle(title);
        setSupportActionBar(toolBar);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        navigationView = findViewById(R.id.navigation_view);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        /// Find grids
        GridLayout filterGrid = findViewById(R.id.dash_grid_filters);

        /// Text views
        timestampText = findViewById(R.id.timestamp);

        /// Cards
        CardView tdsCard = findViewById(R.id.output_tds_card);
        CardView amcCard = findViewById(R.id.dash_card_amc);
        donutProgress = findViewById(R.id.dash_card_amc_progress);

        filterNames = new ArrayList<>();
        filterProgressBars = new HashMap<>();

        /// Add sensors and dynamic data layouts and views if it is not old device
        if (device.getFirmwareVersion() != 0) {
            // For this manufacturer id only the divider is hidden and the TDS card is never made
            // visible, though a "tds_out" metric still configures the gauge below. Firmware 0
            // devices skip the sensor grid and show the AMC card instead.
            if (device.getManufacturerId().equals("5702813451550720")) {
                // Hide divider, tds card stays hidden
                LinearLayout divider = findViewById(R.id.dash_divider);
                divider.setVisibility(View.GONE);
            } else {
                tdsCard.setVisibility(View.VISIBLE);
            }
            GridLayout sensorsGrid = findViewById(R.id.dash_grid_sensors);
            sensorsGrid.setVisibility(View.VISIBLE);
        } else {
            // Show AMC card
            amcCard.setVisibility(View.VISIBLE);
        }

        /// Add data views and sensors layouts based on device metrics data
        JSONArray metrics = device.getMetrics();
        // Each metric is parsed on its own: a JSONException is logged and only that metric's views
        // are skipped. Names not listed here fall to default and get no view.
        for (int index = 0; index < metrics.length(); index++) {
            try {
                JSONObject metric = metrics.getJSONObject(index);
                String name = metric.getString("name");

                switch (name) {
                    case "tds_out":
                        speedometer = findViewById(R.id.speedometer);
                        // The range holds two values. With [50, 150], tdsMax is 200, the low band
                        // ends at 50*100/200 = 25% and the medium band ends at 25 +
                        // (150-50)*100/200 = 75%. Integer division drops any fraction of a
                        // percent.
                        JSONArray tdsRange = metric.getJSONObject("modifier").getJSONArray("range");
                        int tdsGood = tdsRange.getInt(0);           // 0 -- tdsGood
                        int tdsAcceptable = tdsRange.getInt(1);     // tdsGood -- tdsAcceptable
                        int tdsMax = tdsGood + tdsAcceptable;
                        speedometer.setMaxSpeed(tdsMax);
                        int percentGood = (tdsRange.getInt(0) * 100) / tdsMax;              // <0..percentGood> -TDS part
                        speedometer.setLowSpeedPercent(percentGood);
                        percentGood += ((tdsRange.getInt(1) - tdsRange.getInt(0)) * 100 / tdsMax);    // <percentGood..percentAcceptable> -TDS acceptable
                        speedometer.setMediumSpeedPercent(percentGood);
                        /// rest is percentAcceptable..100% : TDS bad
                        break;
                    case "litres":
                        hasLitresSensor = true;
                        litresText = findViewById(R.id.litres_text);
                        break;
                    case "hours":
                        hasHoursSensor = true;
                        hoursText = findViewById(R.id.hours_text);
                        View hoursCard = findViewById(R.id.dash_card_hours);
                        hoursCard.setVisibility(View.VISIBLE);
                        break;
                    case "flow_string":
                        flowStatusText = findViewById(R.id.flow_status_text);
                        flowStatusIcon = findViewById(R.id.flow_status_icon);
                        break;
                    case "water_level":
                        waterLevelText = findViewById(R.id.water_level_text);
                        View waterLevelCard = findViewById(R.id.dash_card_water_level);
                        waterLevelCard.setVisibility(View.VISIBLE);
                        break;
                    case "pump_power":
                        powerStateText = findViewById(R.id.power_state_text);
                        powerStateIcon = findViewById(R.id.dash_ic_power_state);
                        View powerStateCard = findViewById(R.id.dash_card_power_state);
                        powerStateCard.setVisibility(View.VISIBLE);
                        break;
                    case "lps":
                        lpsText = findViewById(R.id.lps_text);
                        lpsIcon = findViewById(R.id.lps_icon);
                        View lpsCard = findViewById(R.id.dash_card_lps);
                        lpsCard.setVisibility(View.VISIBLE);
                        break;
                    case "temp_probe":
                        // A single temp_probe metric turns on the whole second set of litres, flow
                        // and temperature views. Their values come from litres_c, flow_string_c,
                        // temp_tds and temp_probe in updateViews.
                        hasTempProbeSensor = true;
                        flowStatusTextC = findViewById(R.id.flow_status_text_c);
                        flowStatusIconC = findViewById(R.id.flow_status_icon_c);
                        litresTextC = findViewById(R.id.litres_text_c);
                        // Temperature sensors
                        tempTdsText = findViewById(R.id.temp_tds_text);
                        tempProbeText = findViewById(R.id.temp_probe_text);
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        // After the loop setup litres views
        if (hasLitresSensor) {
            // Done after the loop because the litres and flow cards are both keyed on the litres
            // metric alone. A flow_string metric without a litres metric finds its views but
            // leaves them hidden, and updateViews skips them.
            findViewById(R.id.dash_card_litres).setVisibility(View.VISIBLE);
            findViewById(R.id.dash_card_flow).setVisibility(View.VISIBLE);
        }
        if (hasTempProbeSensor) {
            findViewById(R.id.dash_card_litres_c).setVisibility(View.VISIBLE);
            findViewById(R.id.dash_card_flow_c).setVisibility(View.VISIBLE);
            findViewById(R.id.dash_card_temp_tds).setVisibility(View.VISIBLE);
            findViewById(R.id.dash_card_temp_probe).setVisibility(View.VISIBLE);
        }

        /// Add filter states dynamic if metrics defines
        for (int index = 0; index < metrics.length(); index ++) {
            try {
                JSONObject metric = metrics.getJSONObject(index);
                String name = metric.getString("name");
                String label = metric.getString("label");
                if (name.contains("filter") || name.contains("membrane") || name.contains("cartridge")) {
                    filterNames.add(label);

                    // Inflate card view and add ProgressArc
                    LayoutInflater inflater = getLayoutInflater();
                    View cv = inflater.inflate(R.layout.dashboard_filter_grid_card_view, filterGrid);
                    /// inflate returns the grid, the new card is the only one still carrying the template id
                    CardView card = cv.findViewById(R.id.dash_card_filter);
                    // Giving the card a new id means the next inflate's lookup by template id
                    // finds only the newest card, not this one.
                    card.setId(View.generateViewId());
                    ArcProgress progressBar = card.findViewById(R.id.dash_card_filter_arc);
                    // Shows 100% until updateViews computes the remaining share from usage.
                    progressBar.setProgress(100);
                    progressBar.setBottomText(label);
                    /// add values to the filter status update mapping
                    filterProgressBars.put(name, progressBar);
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage());
            }
        }
        // The number of map entries decides the filler card: with 3 filters one blank card is
        // added, with 4 none.
        if (filterProgressBars.size() % 2 != 0) {
            /// Add dummy card to form a pair
            LayoutInflater inflater = getLayoutInflater();
            View cv = inflater.inflate(R.layout.dashboard_filter_grid_card_view, filterGrid);
            /// inflate returns the grid, the new card is the only one still carrying the template id
            CardView card = cv.findViewById(R.id.dash_card_filter);
            // Emptying the card leaves it as a blank grid cell. No card is inflated after it, so
            // keeping the template id affects no later lookup.
            card.removeAllViews();
        }

        // tap listeners
        if (device.getFirmwareVersion() != 0) {
            // The same firmware test as above picks which card takes taps: the TDS card on sensor
            // devices, the AMC card on firmware 0.
            tdsCard.setOnClickListener(new DashboardTapListener(this));
        } else {
            amcCard.setOnClickListener(new DashboardTitleTapListener(this));
        }
    }

    /**
     * Check hotspot and wifi state, turn wifi on if it is off
     * @return : true if WiFi is enabled
     */
    private boolean ensureWifiEnabled() {
        // isWifiApEnabled is looked up by reflection on the WifiManager's class. If the lookup or
        // the call throws, the exception is swallowed and the hotspot counts as off.
        boolean hotspotEnabled = false;
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            hotspotEnabled = (Boolean) method.invoke(wifiManager);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) { }

        // A running hotspot ends the attempt with a toast and WiFi is left as it is.
        if (hotspotEnabled) {
            showToast(R.string.app_disable_hotspot, Toast.LENGTH_LONG);
            return false;
        }

        if (!wifiManager.isWifiEnabled()) {
            Log.w(TAG, "Wifi is off");
            showToast(R.string.dc_err_wifi_off, Toast.LENGTH_LONG);
            // WiFi is switched on but false is still returned, so the caller stops and the user
            // has to choose direct connect again once WiFi is up.
            wifiManager.setWifiEnabled(true);
            return false;
        }

        return true;
    }

    /**
     * Build dialogue box with filter names as options
     */
    final MaterialDialog createFilterDialog() {
        // The items are filterNames, so a chosen index is the position of a filter label in metric
        // order. No item is preselected, and autoDismiss(false) leaves closing the dialog to the
        // button callbacks.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(DashboardActivity.this);
        builder.title(R.string.dialog_filter_title);
        builder.positiveText(R.string.app_option_ok);
        builder.negativeText(R.string.app_option_cancel);
        builder.items(filterNames);
        builder.autoDismiss(false);
        builder.itemsCallbackMultiChoice(null, new MetricSelectionFilter(this));
        builder.onPositive(createFilterCallbacks());
        builder.onNegative(new DismissAndCancelClickListener(this));

        return builder.build();
    }

    /**
     * Button callback of the filter dialog
     */
    private MaterialDialog.SingleButtonCallback createFilterCallbacks() {
        return new ResetMetricsCallback(this);
    }

    /**
     * Build dialogue box to prompt a service request
     */
    final MaterialDialog createServiceDialog() {
        // The dialog has a single text input whose entry goes to the OtpInputCallback from
        // createServicePasswordInput. As with the filter dialog, autoDismiss(false) keeps button
        // presses from closing it on their own.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(DashboardActivity.this);
        builder.title(R.string.dialog_service_title);
        builder.content(R.string.dialog_service_content);
        builder.positiveText(R.string.app_option_submit);
        builder.negativeText(R.string.app_option_cancel);
        builder.input(R.string.dialog_service_pass_hint, 0, createServicePasswordInput());
        builder.autoDismiss(false);
        builder.onNegative(new CancelRequestClickListener(this));
        return builder.build();
    }

    /**
     * Handles the service password entered by the user
     */
    private MaterialDialog.InputCallback createServicePasswordInput() {
        return new OtpInputCallback(this);
    }

    /**
     * Logout user and return to the login screen
     */
    private void logout() {
        // LogoutService is started before this activity finishes. The login screen then opens in a
        // new, cleared task, so back cannot return to the dashboard.
        startService(new Intent(this, LogoutService.class));
        finish();
        showToast(R.string.app_logout_success, Toast.LENGTH_SHORT);
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
    }

    /**
     * Refresh data from the device over its WiFi or from the cloud, unless a refresh is already running
     */
    private void autoRefresh() {
        // The check keeps a swipe and a timed poll from starting a second fetch while one is still
        // pending.
        if (!refreshing) {
            refreshing = true;
            /// Check if the connected WiFi is the devices wifi or not
            if (wifiManager.getConnectionInfo().getSSID().contains(device.getDeviceId())) {
                /// start reading directly from device over wifi
                showSnackbarResource(R.string.dash_snackbar_update);
                // This branch runs when the connected SSID contains the device id, meaning the
                // device's own server at serverIp is reachable. Using contains also copes with the
                // quotes Android puts around the SSID.
                fetchDeviceState(serverIp);
            } else {
                /// Get data from cloud in case Wifi is not the device
                if (!directConnect) {
                    showSnackbarResource(R.string.dash_snackbar_update);
                    fetchCloudState();
                } else {
                    // In direct mode without the device's WiFi there is nothing to read from. No
                    // listener will run, so the flag is cleared here.
                    Log.w(TAG, "Unable to refresh data");
                    refreshing = false;
                }
            }
        }
    }

    /**
     * Forget the device network and reconnect to the previous network
     */
    private void reconnectDeviceNetwork() {
        // Runs when the dashboard pauses or stops in direct mode, or for a device the user does
        // not own, with a non-zero networkId. The device network is removed and the configuration
        // saved so the phone does not rejoin it.
        wifiManager.removeNetwork(networkId);
        wifiManager.saveConfiguration();
        wifiManager.disconnect();
        // The process's network binding is released before reconnect, so this app's traffic
        // follows whichever network the system picks next. bindProcessToNetwork is the API 23
        // form; setProcessDefaultNetwork covers API 21 and 22, and neither method exists earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.bindProcessToNetwork(null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.setProcessDefaultNetwork(null);
        }
        wifiManager.reconnect();
    }

    /**
     * Callback registered and triggered if SwipeRefreshLayout is refreshed
     */
    @Override
    public void onRefresh() {
        // autoRefresh only queues a request, so the spinner is set and cleared within this call
        // and disappears at once; the snackbar shown by autoRefresh is what the user sees.
        // RefreshHandler also calls this method on each poll.
        swipeRefreshLayout.setRefreshing(true);
        autoRefresh();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Uses the device web-server api to fetch current device status from device.
     * Requires an active WiFi connection to ROs WiFi-Access point
     * @param deviceIp: Device ip address
     */
    public void fetchDeviceState(String deviceIp) {
        // Uri.encode escapes the spaces and the colon of the "MMM dd yyyy HH:mm" value in the
        // query. The time is now, in the calendar's GMT+5:30, with English month names.
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.ENGLISH);
        dateFormat.setTimeZone(calendar.getTimeZone());
        String requestTime = dateFormat.format(calendar.getTime());
        Request<String> stringRequest = new StringRequest(Request.Method.GET,
                "http://" + deviceIp + "/getRoState" + "?t=" + Uri.encode(requestTime),
                new DeviceDataResponseListener(this),
                new DeviceDataErrorListener(this));
        // Volley waits 10 s per attempt, makes no retries and uses a backoff of 1.0, so a device
        // that does not answer fails once after about 10 s.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(10000, 0,
                        1.0F));
        // Replies go to DeviceDataResponseListener and DeviceDataErrorListener, both constructed
        // with this activity.
        SmartROApp.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Shows Snackbar with the message Text
     * @param text : String text to be displayed
     */
    public void showSnackbarText(String text) {
        Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Shows Snackbar with the message resource id
     * @param resource : string resource id to be displayed
     */
    public void showSnackbarResource(int resource) {
        // Both snackbar helpers attach to coordinatorLayout, which initViews must have found
        // first.
        Snackbar.make(coordinatorLayout, resource, Snackbar.LENGTH_LONG).show();
    }

    /**
     * OnCreate, reads the device id and connection extras, loads the device and initializes the views
     * @param savedInstanceState : Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_dynamic);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no device id, so the activity backs out and returns before any
        // field is set.
        if (extras == null) {
            onBackPressed();
            Log.e(TAG, "Bundle not received");
            return;
        }
        String deviceId = extras.getString("deviceId");
        directConnect = extras.getBoolean("direct", false);
        networkId = extras.getInt("networkId");
        serverIp = extras.getString("serverIp");
        // Defaults to true. Passing false shows only the stored data on start, and the first timed
        // poll comes later from onResume.
        boolean refreshOnResume = extras.getBoolean("refresh", true);

        /// Get device from db
        try {
            // A JSON error while reading the stored device, or no stored row at all, logs the user
            // out and returns, since the dashboard cannot be built without a device.
            device = DeviceDao.findByUdid(getDatabase(), deviceId);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            logout();
            return;
        }
        if (device == null) {
            Log.e(TAG, "No Record of the device found: " + deviceId);
            logout();
            return;
        }

        /// Setup views
        initViews(device.getName());

        /// Get system services
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both managers come from the application context and must be set before autoRefresh below
        // reads the SSID.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        /// Setup current device status from local data
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+5:30"));
        // updateViews reads calendar, so the calendar is created first. This call shows the state
        // stored in the database before any fetch returns.
        updateViews();

        // Reset before the first autoRefresh so the start-up fetch is not blocked.
        refreshing = false;
        if (refreshOnResume) {
            autoRefresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The local named directConnect holds the menu item and shadows the field, hence
        // this.directConnect in the test below.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        // Hide or show menu items
        MenuItem directConnect = menu.findItem(R.id.dash_menu_option_direct_connect);
        // Direct connect is hidden for the qr and gsm stacks, for firmware 0, or when already in
        // direct mode. Devices the user does not own also lose settings, notifications and invoice
        // upload.
        if (device.getFirmwareStack().equalsIgnoreCase("qr") || device.getFirmwareVersion() == 0
                || device.getFirmwareStack().equalsIgnoreCase("gsm")
                || this.directConnect) {
            directConnect.setVisible(false);
        }

        if (!device.isOwnedByUser()) {
            directConnect.setVisible(false);
            MenuItem settings = menu.findItem(R.id.dash_menu_option_action_settings);
            settings.setVisible(false);
            MenuItem notifications = menu.findItem(R.id.dash_menu_option_ic_notification);
            notifications.setVisible(false);
            MenuItem uploadInvoice = menu.findItem(R.id.dash_menu_option_action_upload_invoice);
            uploadInvoice.setVisible(false);
        }

        return true;
    }

    /**
     * Sets up options menu item action wrt to id clicked
     * @param item : MenuItem clicked
     * @return true : if menu item successfully consumed, false: if not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            /// Connect with service center, start enquiry intent
            case R.id.dash_menu_option_action_service_connect:
                Intent serviceIntent = new Intent(this, ServiceCenterActivity.class);
                serviceIntent.putExtra("deviceId", device.getDeviceId());
                // For a device the user does not own, this dashboard is finished and the service
                // screen opens with CLEAR_TOP and NEW_TASK, so back does not return here.
                if (!device.isOwnedByUser()) {
                    finish();
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(serviceIntent);
                return true;

            /// Start device settings activity
            case R.id.dash_menu_option_action_settings:
                Intent settings = new Intent(this, DeviceSettingsActivity.class);
                Bundle settingsBundle = new Bundle();
                settingsBundle.putString("udid", device.getDeviceId());
                settings.putExtras(settingsBundle);
                startActivity(settings);
                return true;

            case R.id.dash_menu_option_ic_notification:
                // Ownership is tested again here even though the menu hides these items for
                // non-owners; the click is consumed either way.
                if (device.isOwnedByUser()) {
                    Intent notifications = new Intent(this, DeviceNotificationsActivity.class);
                    notifications.putExtra("deviceId", device.getDeviceId());
                    notifications.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notifications);
                }
                return true;

            case R.id.dash_menu_option_direct_connect:
                if (device.isOwnedByUser()) {
                    // Only devices with firmware other than 0 and a stack other than gsm go on to
                    // direct connect, and a failed WiFi check still consumes the click.
                    if(device.getFirmwareVersion() != 0 && !device.getFirmwareStack().equalsIgnoreCase("gsm")) {

                        /// check if hotspot mode or just wifi is off
                        if (!ensureWifiEnabled())
                            return true;

                        /// form intent
                        Intent WifiIntent = new Intent(this, DirectConnectActivity.class);
                        WifiIntent.putExtra("udid", device.getDeviceId());
                        // The dashboard finishes before DirectConnectActivity starts, so the new
                        // screen takes its place.
                        finish();
                        WifiIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        WifiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(WifiIntent);
                    }
                }
                return true;

            case R.id.dash_menu_option_action_upload_invoice:
                if (device.isOwnedByUser()) {
                    Intent invoice = new Intent(this, InvoiceActivity.class);
                    Bundle invoiceBundle = new Bundle();
                    invoiceBundle.putString("udid", device.getDeviceId());
                    invoice.putExtras(invoiceBundle);
                    startActivity(invoice);
                }
                return true;

            default:
                /// If we got here, the user's action was not recognized.
                /// Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // networkId 0 means no network was handed over, so nothing is dropped. Polling stops so no
        // timed refresh runs while paused; refreshHandler is still null if onResume never ran.
        if ((!device.isOwnedByUser() || directConnect) && networkId != 0) {
            reconnectDeviceNetwork();
        }
        if(refreshHandler != null) {
            refreshHandler.stopPolling();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is set up again on every resume. Polling restarts here, so the first timed
        // refresh comes 120 s after each resume, and onPause's stopPolling leaves at most one
        // pending message.
        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout, toolBar, navigationView);
        if(refreshHandler == null) {
            refreshHandler = new RefreshHandler(this, false);
        }
        refreshHandler.startPolling();
    }

    @Override
    protected void onStop() {
        // Repeats the onPause test, so when a stop follows a pause, reconnectDeviceNetwork runs a
        // second time.
        if ((!device.isOwnedByUser() || directConnect) && networkId != 0) {
            reconnectDeviceNetwork();
        }
        super.onStop();
    }

    /**
     * Requests metric baselines, AMC details and the last message received by the server
     * for the current device state.
     * Receives latest data, updates local device data, refresh views
     * Gets : amc_start_date, amc_days, warranty_start_ts, [metrics], message, message_ts
     */
    public void fetchCloudState() {
        // The session id is read from preferences, with an empty string when none is stored.
        // Replies go to SuccessListener and ErrorListener, which both clear refreshing.
        SessionRequest stringRequest = new SessionRequest(Request.Method.GET,
                "https://backend.example/app/things/getDeviceState"
                        + "?" + "udid=" + device.getDeviceId(),
                preferences.getString("user_session_id", ""),
                new SuccessListener(),
                new ErrorListener());
        SmartROApp.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Calculates local derived data and updates views
     * Updates data structures with current status
     * Warranty - amc date and expiry
     * ROs - Sets state icons and texts
     */
    void updateViews() {
        // Reads only the stored device and the views and maps set up by initViews. It is called
        // from onCreate and after each cloud reply, and it returns early when there is nothing to
        // show.
        JSONArray metrics = device.getMetrics();
        // Days and hours elapsed are counted to now.
        calendar.setTimeInMillis(System.currentTimeMillis());

        /// Update views depending on device firmware version
        if (device.getFirmwareVersion() == 0) {
            // Firmware 0 branch. The header shows the first ten characters of the activation
            // timestamp, which is the date part of its yyyy-MM-dd HH:mm:ss form.
            if (device.getActivationTs() == null || device.getActivationTs().isEmpty()) {
                Log.w(TAG, "No data available for device");
                return;
            }
            timestampText.setText(getString(R.string.dash_warranty_start_date_txt,
                    device.getActivationTs().substring(0, 10)));

            Date activationDate;
            Date amcStartDate;
            try {
                activationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(device.getActivationTs());
                amcStartDate = new SimpleDateFormat("dd-MM-yyyyy").parse(device.getAmcStartDate());
            } catch (ParseException e) {
                Log.e(TAG, "Unable to parse stored datetime values");
                return;
            }

            /// AMC donut progress bar
            long daysElapsed = (calendar.getTimeInMillis() - amcStartDate.getTime()) / (24*60*60*1000);
            long daysLeft = device.getAmcDays() - daysElapsed;
            if (daysLeft < 0)
                daysLeft = 0;
            long progressR = daysLeft * 100 / device.getAmcDays();
            donutProgress.setDonut_progress(Long.toString(progressR));
            donutProgress.setText(Long.toString(daysLeft) + " days left");


            /// hours since activation, filter usage = hours - baseline
            long diffInHours = (calendar.getTimeInMillis() - activationDate.getTime()) / (60 * 60 * 1000);
            hoursValue = (int) diffInHours;
            for (int index = 0; index < metrics.length(); index ++) {
                try {
                    JSONObject metric = metrics.getJSONObject(index);
                    String field = metric.getString("name");
                    if (filterProgressBars.containsKey(field)) {
                        JSONObject modifier = metric.getJSONObject("modifier");
                        JSONArray range = modifier.getJSONArray("range");
                        int max = range.getInt(1);
                        // Usage is hours minus the metric's baseline, clamped to 0..max, and the
                        // arc shows the share still left. With max 1000, 1300 hours and baseline
                        // 500, usage is 800 and the arc shows (1000-800)*100/1000 = 20.
                        int filterState = hoursValue - metric.getInt("baseline");
                        if (filterState > max) {
                            filterState = max;
                        } else if (filterState < 0) {
                            filterState = 0;
                        }
                        filterProgressBars.get(field).setProgress(((max - filterState) * 100) / max);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        } else {
            JSONObject state = device.getLastState();
            if (state == null) {
                Log.w(TAG, "No data currently recorded");
                return;
            }
            // The last state timestamp is in epoch milliseconds and is shown in the phone's
            // default date-time format.
            Date deviceState = new Date(device.getLastStateTs());
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            timestampText.setText(getString(R.string.dash_last_message_ts_txt, dateFormat.format(deviceState)));

            /// Old firmware reports the pump power in power_in and power_in in solenoid_valve
            try {
                if (state.has("solenoid_valve")) {
                    // The order matters: pump_power takes power_in before power_in is overwritten.
                    // The remap writes into the object returned by getLastState.
                    state.put("pump_power", state.getInt("power_in"));
                    state.put("power_in", state.getInt("solenoid_valve"));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Unable to update the values for the old firmware");
            }

            /// Device state values
            for (int index = 0; index < metrics.length(); index ++) {
                try {
                    JSONObject metric = metrics.getJSONObject(index);
                    String name = metric.getString("name");
                    // getInt runs before the switch, so a metric that is missing from the state or
                    // not numeric throws, and that metric is skipped in the catch below. getInt
                    // also truncates a fractional number.
                    int state_value = state.getInt(name);
                    switch (name) {
                        case "litres":
                            if (hasLitresSensor) {
                                // For this manufacturer, litres are shown with two decimals read
                                // by getDouble, while litresValue still stores the truncated
                                // integer: 12.75 displays as 12.75 and stores 12.
                                if (device.getManufacturerId().equals("5702813451550720")) {
                                    double litres = state.getDouble(name);
                                    litresText.setText(String.format(Locale.ENGLISH, "%.2f", litres));
                                } else {
                                    litresText.setText(String.valueOf(state_value));
                                }
                                litresValue = state_value;
                            }
                            break;
                        case "litres_c":
                            if (hasTempProbeSensor) {
                                litresTextC.setText(String.valueOf(state_value));
                            }
                            break;
                        case "hours":
                            if (hasHoursSensor) {
                                hoursText.setText(String.valueOf(state_value));
                                hoursValue = state_value;
                            }
                            break;
                        case "temp_tds":
                            // Readings are divided by ten for display, so 253 shows as 25.3 ℃.
                            // Values above 2500 are replaced by 0 first.
                            if (state_value > 2500) {
                                state_value = 0;
                            }
                            if (hasTempProbeSensor) {
                                tempTdsText.setText(String.format("%.1f", (state_value / 10.0)) + " \u2103");
                            }
                            break;
                        case "temp_probe":
                            if (state_value > 2500) {
                                state_value = 0;
                            }
                            if (hasTempProbeSensor) {
                                tempProbeText.setText(String.format("%.1f", (state_value / 10.0)) + " \u2103");
                            }
                            break;
                        case "flow_string":
                            if (hasLitresSensor) {
                                // flow_string views are shown only alongside a litres metric, so
                                // hasLitresSensor guards them. Any positive value counts as on and
                                // shows the spinning cog.
                                if (state_value > 0) {
                                    flowStatusIcon.setText("{fa-cog spin}");
                                    flowStatusText.setText(R.string.app_state_on);
                                } else {
                                    flowStatusIcon.setText("{fa-cog}");
                                    flowStatusText.setText(R.string.app_state_off);
                                }
                            }
                            break;
                        case "flow_string_c":
                            if (hasTempProbeSensor) {
                                if (state_value > 0) {
                                    flowStatusIconC.setText("{fa-cog spin}");
                                    flowStatusTextC.setText(R.string.app_state_on);
                                } else {
                                    flowStatusIconC.setText("{fa-cog}");
                                    flowStatusTextC.setText(R.string.app_state_off);
                                }
                            }
                            break;
                        case "lps":
                            // The lps, pump_power and water_level views are looked up in initViews
                            // when those metrics exist. A positive value reads as on, or as full
                            // for the water level.
                            if (state_value > 0) {
                                lpsIcon.setText("{mdi-led-on}");
                                lpsText.setText(R.string.app_state_on);
                            } else {
                                lpsIcon.setText("{mdi-led-variant-off}");
                                lpsText.setText(R.string.app_state_off);
                            }
                            break;
                        case "pump_power":
                            if (state_value > 0) {
                                powerStateIcon.setText("{mdi-led-on}");
                                powerStateText.setText(R.string.app_state_on);
                            } else {
                                powerStateIcon.setText("{mdi-led-variant-off}");
                                powerStateText.setText(R.string.app_state_off);
                            }
                            break;
                        case "water_level":
                            if (state_value > 0) {
                                waterLevelText.setText(R.string.dash_water_level_full);
                            } else {
                                waterLevelText.setText(R.string.dash_water_level_not_full);
                            }
                            break;
                        case "tds_out":
                            speedometer.d(state_value);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException ignored) {
                    // metric not present in the state, skip it
                }
            }

            /// Filter states
            for (int index = 0; index < metrics.length(); index ++) {
                try {
                    JSONObject metric = metrics.getJSONObject(index);
                    String field = metric.getString("name");
                    // Only names that got an arc in initViews are updated. A filter metric added
                    // later by a cloud reply has no arc and is skipped.
                    if (filterProgressBars.containsKey(field)) {
                        JSONObject modifier = metric.getJSONObject("modifier");
                        JSONArray range = modifier.getJSONArray("range");
                        int max = range.getInt(1);
                        int filterState;
                        // This reads hoursValue and litresValue, so this loop must run after
                        // the state loop above has filled them in during the same call.
                        if (metric.getString("unit").equalsIgnoreCase("hours")) {
                            // A unit of hours selects hoursValue and any other unit selects
                            // litresValue. Without an hours metric, hoursValue keeps its last
                            // value, which is 0 at first.
                            filterState = hoursValue;
                        } else {
                            filterState = litresValue;
                        }
                        // From here on, the same baseline, clamp and percentage steps as the
                        // firmware 0 branch apply.
                        filterState = filterState - metric.getInt("baseline");
                        if (filterState > max) {
                            filterState = max;
                        } else if (filterState < 0) {
                            filterState = 0;
                        }
                        filterProgressBars.get(field).setProgress(((max - filterState) * 100) / max);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }
    }

    /// Refreshes the dashboard every two minutes while polling
    private static class RefreshHandler extends Handler {
        /**
         * The polling flag gates handleMessage, so a message already queued does nothing after
         * stopPolling. The no-argument Handler constructor binds to the looper of the creating
         * thread, which is the main thread in onResume.
         */
        private boolean polling;
        /**
         * A weak reference, so a queued message does not keep a finished activity in memory.
         */
        private WeakReference<DashboardActivity> activityRef;
        private final int pollIntervalSeconds = 120;
        RefreshHandler(DashboardActivity activity, boolean polling) {
            this.activityRef = new WeakReference<>(activity);
            this.polling = polling;
        }

        void startPolling() {
            polling = true;
            // 120 * 1000 = 120000 ms until the first refresh.
            sendEmptyMessageDelayed(0, pollIntervalSeconds * 1000);
        }

        void stopPolling() {
            polling = false;
            // Passing null removes every pending message and callback of this handler.
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message message) {
            if (polling) {
                // A message is re-posted only while polling is true. stopPolling drops the
                // pending message, so a resume starts the only chain.
                activityRef.get().onRefresh();
                sendEmptyMessageDelayed(0, pollIntervalSeconds * 1000);
            }
        }
    }

    /// Listener
    private class SuccessListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                // Any missing key throws JSONException. The catch then shows the cloud-update
                // error, and nothing from that point on is stored.
                JSONObject amcDetail = new JSONObject(response);
                JSONArray metrics = amcDetail.getJSONArray("metrics");

                /// AMC code and days
                String amcStartDate = amcDetail.getString("amc_start_date");
                int amcDays = amcDetail.getInt("amc_days");

                /// Update activation ts for warranty devices
                if (device.getFirmwareVersion() == 0) {
                    // Firmware 0 devices receive the warranty start, which updateViews parses as
                    // yyyy-MM-dd HH:mm:ss.
                    device.setActivationTs(amcDetail.getString("warranty_start_ts"));
                } else {
                    /// Update last received message for RO devices
                    JSONObject message = amcDetail.getJSONObject("message");
                    String messageTs = amcDetail.getString("message_ts");
                    Date messageDate;

                    /// Update the device when message received on the server is newer
                    try {
                        // A bad message_ts stops the whole update, so metrics and AMC values are
                        // not saved either; refreshing is cleared before the early return.
                        messageDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(messageTs);
                    } catch (ParseException e) {
                        Log.e(TAG, "Unable to parse date from server");
                        Log.w(TAG, "Skipping local DB update");
                        showSnackbarResource(R.string.dash_snackbar_err_cloud_update);
                        refreshing = false;
                        return;
                    }
                    // Only a message newer than the stored state replaces it, so an older server
                    // copy cannot overwrite a newer local state.
                    if (messageDate.getTime() > device.getLastStateTs()) {
                        device.setLastState(message);
                        device.setLastStateTs(messageDate.getTime());
                    }
                }

                /// Update local device
                device.setMetrics(metrics);
                device.setAmcStartDate(amcStartDate);
                device.setAmcDays(amcDays);

                /// Update database and refresh views
                DeviceDao.updateMetrics(getDatabase(), device);
                // The updated device is saved through DeviceDao before the views are redrawn from
                // it. New metrics change ranges and baselines, but the cards built by initViews
                // are not rebuilt.
                updateViews();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                showSnackbarResource(R.string.dash_snackbar_err_cloud_update);
            }
            // Cleared both on success and after a JSON error.
            refreshing = false;
        }
    }

    private class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Every error is logged and then mapped to a snackbar: no connection, a 403 from the
            // server, which gets the not-owner message, or the generic cloud-update failure.
            Log.e(TAG, error.toString());
            if (error instanceof NoConnectionError) {
                showSnackbarResource(R.string.app_no_internet);
            } else if (error instanceof ServerError || error instanceof AuthFailureError) {
                if (error.networkResponse.statusCode == 403) {
                    showSnackbarResource(R.string.dash_snackbar_err_user_not_owner);
                } else {
                    showSnackbarResource(R.string.dash_snackbar_err_cloud_update);
                }
            } else {
                showSnackbarResource(R.string.dash_snackbar_err_cloud_update);
            }
            // Always cleared so the next swipe or poll can fetch again.
            refreshing = false;
        }
    }
}
