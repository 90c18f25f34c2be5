/*
 * Drives the dashboard end to end under Robolectric against the backend and device that the
 * StandInTest base runs. It checks what each card, filter arc and menu item shows for a
 * cloud-synced GSM device, a Wi-Fi device read over its own access point, an M1 device, a
 * firmware-zero device and a device owned by another user. Each test first makes the user own a
 * device through own, which picks the backend call by udid, then opens the dashboard through open.
 * open keeps the controller in opened so later steps can pause or resume that same screen. Helpers
 * read the view tree, fire the pull-to-refresh listener directly and run the sync job by hand, and
 * results are polled with idleUntil rather than waited for.
 */
package co.galvoza.smartro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.sync.DeviceDataSync;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.DeviceNotificationsActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;
import co.galvoza.smartro.ui.ro.ServiceCenterActivity;
import co.galvoza.smartro.ui.wifi.DirectConnectActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends StandInTest {

    /**
     * These are the udids the tests own. own treats only WIFI and M1 as Wi-Fi stacks, so GSM and
     * PAPER always become the user's through a scan claim instead.
     */
    static final String WIFI = "A4CF12B7E9D3", M1 = "5CCF7F3A91B2", GSM = "860311045522", PAPER = "PAPER0007731";

    /** Registers the user, lets it own the device (activated over Wi-Fi, or claimed by a scan) and opens its dashboard. */
    private DashboardActivity own(String phone, String udid) throws Exception {
        register(phone);
        // A Wi-Fi stack becomes the user's when the device reports its activation with the user's
        // phone in the form, so no session is sent. Any other udid is claimed with the logged-in
        // user's session.
        if (udid.equals(WIFI) || udid.equals(M1))
            call("POST", "/app/things/deviceActivated", "udid=" + udid + "&u=" + phone, null);
        else
            call("POST", "/app/things/verifyScan", "udid=" + udid, session(phone));
        // The dashboard is started from the Intent that logIn returns rather than from a
        // hand-built one, so whatever extras that Intent carries reach the activity.
        return open(logIn(phone, PASSWORD));
    }

    /**
     * Holds the controller of the most recently opened dashboard, and tests drive its lifecycle
     * through it. Every call to open replaces it, so an earlier dashboard can no longer be paused
     * or resumed this way.
     */
    private ActivityController<DashboardActivity> opened;

    private DashboardActivity open(Intent intent) {
        // setup runs create, start, resume and visible in that order, so the dashboard returned
        // here has already begun its first load by the time a test touches it.
        return (opened = Robolectric.buildActivity(DashboardActivity.class, intent).setup()).get();
    }

    /** The state a device reported to the cloud (as a synced phone does). */
    private void cloudState(String udid, String state) throws Exception {
        // A separate user, 9000000099, posts the state, which leaves the owner's session
        // untouched. The body is form data of the shape udid=json, which is why the JSON is
        // URL-encoded.
        register("9000000099");
        call("POST", "/app/things/syncStates", udid + "=" + URLEncoder.encode(state, "UTF-8"), session("9000000099"));
    }

    /** Pull to refresh, through the listener the dashboard gave its SwipeRefreshLayout. */
    private static void pull(DashboardActivity dash) {
        // SwipeRefreshLayout has a setter for its listener but no getter, so the listener is read
        // from the private mListener field. Calling onRefresh directly skips the gesture and its
        // spinner but runs the dashboard's own refresh path.
        SwipeRefreshLayout swipe = dash.findViewById(R.id.swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the string. A
     * partial match doesn't count, and a leaf that doesn't match ends its branch with false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        // The loop condition doubles as the type check: for a view that is not a ViewGroup the
        // instanceof test fails at once, and no children are visited.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        return false;
    }

    private static void waitFor(Activity a, String text) {
        // Only views under this activity's decor view are searched, so text shown in a separate
        // window such as a dialog is never found here.
        idleUntil(() -> shows(a.getWindow().getDecorView(), text));
    }

    private static boolean visible(Activity a, int id) {
        // If the id isn't in the current layout, findViewById returns null and the call throws, so
        // a missing card fails the test instead of reading as hidden. INVISIBLE and GONE both
        // count as not visible.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Progress of each filter arc, in the order of the device's metrics; "pad" for the empty card that evens the grid. */
    private static String bars(Activity a) {
        StringBuilder bars = new StringBuilder();
        ViewGroup grid = a.findViewById(R.id.dash_grid_filters);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View arc = grid.getChildAt(i).findViewById(R.id.dash_card_filter_arc);
            // A cell without an arc contributes pad. Every entry ends in a semicolon, so the
            // expected strings in the tests end in one too.
            bars.append(arc == null ? "pad" : arc.getContentDescription()).append(';');
        }
        return bars.toString();
    }

    private static Menu menu(DashboardActivity dash) {
        // The menu is inflated afresh into a new RoboMenu on every call, so item visibility
        // reflects the dashboard's state at that moment, not at the time the activity first built
        // its own menu.
        Menu menu = new RoboMenu(dash);
        dash.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Joins the titles of the visible items in menu order, each followed by a semicolon, and skips
     * hidden items. This is how the tests see, for example, that Direct connect appears for the
     * Wi-Fi device only while it is in cloud mode.
     */
    private static String visibleItems(DashboardActivity dash) {
        StringBuilder items = new StringBuilder();
        Menu menu = menu(dash);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                items.append(menu.getItem(i).getTitle()).append(';');
        return items.toString();
    }

    private static Intent select(DashboardActivity dash, int item) {
        dash.onOptionsItemSelected(menu(dash).findItem(item));
        // The result is null when the selection starts nothing, as when Direct connect is refused
        // with a toast. getNextStartedActivity also consumes the intent, so a later call sees only
        // later starts.
        return shadowOf(dash).getNextStartedActivity();
    }

    /** Direct connect from the dashboard's menu; the phone joins the device's access point. */
    private DashboardActivity directConnect(DashboardActivity dash, String ssid) {
        // A Home network is saved before connecting, so the phone has a configured network besides
        // the device's access point. SSIDs in WifiConfiguration are quoted, hence the escaped
        // quotes.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        wifiManager().addNetwork(home);
        DirectConnectActivity connect = Robolectric.buildActivity(DirectConnectActivity.class,
                select(dash, R.id.dash_menu_option_direct_connect)).setup().get();
        assertEquals("Connecting to your purifier", text(connect, R.id.cc_greeting));
        // The phone joins the access point only after the connect screen is up, because that
        // screen waits for the join before it starts the direct dashboard that nextStarted
        // returns.
        joinDeviceAccessPoint(ssid);
        return open(nextStarted(connect));
    }

    /** Runs the pending sync job as android-job's JobService does, through the app's JobCreator. */
    private static Job.Result runSyncJob() {
        // iterator().next() throws when no request carries the sync tag, so this line also asserts
        // that a sync job was scheduled.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(DeviceDataSync.TAG).iterator().next();
        JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class),
                new JobCat(DashboardTest.class), request.getJobId());
        // The request is fetched again through Common and marked as starting before it executes,
        // the same order the library's platform service follows. The job result returned by the
        // app's job is passed straight back to the test.
        request = common.getPendingRequest(true, false);
        common.markStarting(request);
        return common.executeJobRequest(request, null);
    }

    /**
     * The GSM device's state comes only from the cloud. The test checks the first load, a pull to
     * refresh after new data, the periodic refresh, and a reopen without fetching.
     */
    @Test
    public void theDashboardShowsTheCloudStateAndPullToRefreshTakesANewerOne() throws Exception {
        DashboardActivity dash = own("9000000001", GSM);

        // Updating… shows as soon as the first load starts, which is before the litres arrive.
        waitFor(dash, "Updating…");
        idleUntil(() -> text(dash, R.id.litres_text).equals("1234.56"));
        // The timestamp uses the JVM's default date-time format, so the expected text is built
        // with the same formatter rather than written out.
        assertEquals("Last updated: " + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(1751350000000L)),
                text(dash, R.id.timestamp));
        assertEquals("On", text(dash, R.id.flow_status_text));
        assertEquals("On", text(dash, R.id.power_state_text));
        // Only cards backed by this device's data show. TDS, hours, litres per second and the
        // probe temperature stay hidden.
        assertFalse(visible(dash, R.id.output_tds_card));
        assertTrue(visible(dash, R.id.dash_card_litres) && visible(dash, R.id.dash_card_flow) && visible(dash, R.id.dash_card_power_state));
        assertFalse(visible(dash, R.id.dash_card_hours) || visible(dash, R.id.dash_card_lps) || visible(dash, R.id.dash_card_temp_probe));
        // Two filters fill the grid evenly, so unlike the three-filter devices below no pad card
        // is added.
        assertEquals("Sediment filter 75%;RO membrane 87%;", bars(dash));
        DeviceRecord stored = DeviceDao.findByUdid(dash.getDatabase(), GSM);
        assertEquals(1751350000000L, stored.getLastStateTs());
        // A state fetched from the cloud is stored with its timestamp and isSync false. A reading
        // taken straight from the device, as in the direct-connect test, is stored with isSync
        // true.
        assertFalse(stored.isSync());
        // The GSM device offers no Direct connect entry, unlike the Wi-Fi device in cloud mode.
        assertEquals("Notifications;Service center;Upload invoice;Settings;", visibleItems(dash));
        assertEquals(ServiceCenterActivity.class.getName(), select(dash, R.id.dash_menu_option_action_service_connect).getComponent().getClassName());
        assertEquals(GSM, select(dash, R.id.dash_menu_option_action_settings).getStringExtra("udid"));
        assertEquals(GSM, select(dash, R.id.dash_menu_option_action_upload_invoice).getStringExtra("udid"));
        Intent notifications = select(dash, R.id.dash_menu_option_ic_notification);
        assertEquals(DeviceNotificationsActivity.class.getName(), notifications.getComponent().getClassName());
        assertEquals(GSM, notifications.getStringExtra("deviceId"));
        // Starting each of these screens leaves the dashboard running. Only the service-centre
        // path for a device the user does not own finishes it.
        assertFalse(dash.isFinishing());

        // The litres rise from 1234.56 to 2500.5, flow_string becomes 0 while pump_power stays 1,
        // and the next line moves the sediment filter's baseline to 1000. None of this reaches the
        // screen until the pull to refresh below.
        cloudState(GSM, "{\"litres\":2500.5,\"flow_string\":0,\"pump_power\":1,\"timestamp\":1751400000000}");
        call("POST", "/app/things/resetMetrics", "{\"udid\":\"" + GSM + "\",\"filter_map\":{\"sediment_filter\":1000}}", session("9000000099"));
        pull(dash);
        // For this device the litres are shown with two decimals, so 2500.5 reads 2500.50.
        idleUntil(() -> text(dash, R.id.litres_text).equals("2500.50"));
        // Flow follows flow_string, not pump_power, so it now reads Off even though the pump is
        // on.
        assertEquals("Off", text(dash, R.id.flow_status_text));
        assertEquals("Sediment filter 70%;RO membrane 75%;", bars(dash));
        stored = DeviceDao.findByUdid(dash.getDatabase(), GSM);
        assertEquals(1751400000000L, stored.getLastStateTs());
        // resetMetrics changes the stored metrics as well as the arc, and the entry at index 3 now
        // carries the posted sediment baseline of 1000.
        assertEquals(1000, stored.getMetrics().getJSONObject(3).getInt("baseline"));

        cloudState(GSM, "{\"litres\":3000,\"timestamp\":1751500000000}");
        // A one-element array lets the lambda count, because a captured local must be effectively
        // final. Only queued getDeviceState requests are counted, so other traffic doesn't change
        // the figure.
        int[] refreshes = new int[1];
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("getDeviceState"))
                refreshes[0]++;
        });
        // A pause and resume within the two minutes leaves one refresh every two minutes from the resume.
        pass(60);
        // The resume comes 60 s in, and the 250 s after it hold refreshes at 120 s and 240 s,
        // which makes 2. A refresh still timed from the first start would have come 60 s after the
        // resume and made it 3.
        opened.pause().resume();
        pass(250);
        assertEquals(2, refreshes[0]);
        idleUntil(() -> text(dash, R.id.litres_text).equals("3000.00"));

        // With refresh false the dashboard shows the stored record without fetching, so it reads
        // the 3000 saved by the last periodic refresh, at that state's timestamp.
        DashboardActivity stale = open(new Intent(app, DashboardActivity.class).putExtra("deviceId", GSM).putExtra("refresh", false));
        assertEquals("3000.00", text(stale, R.id.litres_text));
        assertEquals("Last updated: " + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(1751500000000L)),
                text(stale, R.id.timestamp));
    }

    /**
     * A Wi-Fi device is read over its own access point. Leaving the direct dashboard unbinds the
     * process and drops the access point's configuration.
     */
    @Test
    public void directConnectReadsTheDeviceOnItsAccessPointAndLeavingGivesTheNetworkBack() throws Exception {
        DashboardActivity cloud = own("9000000001", WIFI);
        waitFor(cloud, "Updating…");
        // In cloud mode the Wi-Fi device offers Direct connect.
        assertEquals("Notifications;Direct connect;Service center;Upload invoice;Settings;", visibleItems(cloud));

        DashboardActivity dash = directConnect(cloud, "IOT5-AV7-A4CF12B7E9D3");
        // Switching to direct mode finishes the cloud dashboard and opens a new one whose intent
        // carries the direct extra.
        assertTrue(cloud.isFinishing());
        assertEquals("Connected to the purifier", ShadowToast.getTextOfLatestToast());
        assertTrue(dash.getIntent().getBooleanExtra("direct", false));
        // The process stays bound to the access point's network while the direct dashboard is
        // showing, so the app's requests go through that network.
        assertEquals(7, connectivity().getBoundNetworkForProcess().getNetId());
        idleUntil(() -> text(dash, R.id.litres_text).equals("1520"));
        // The TDS gauge is a drawn view with no text of its own, so its value is read from its
        // content description.
        assertEquals("42", dash.findViewById(R.id.speedometer).getContentDescription());
        assertEquals("730", text(dash, R.id.hours_text));
        assertEquals("Off", text(dash, R.id.flow_status_text));
        assertEquals("Full", text(dash, R.id.water_level_text));
        assertEquals("Off", text(dash, R.id.power_state_text));
        assertEquals("Off", text(dash, R.id.lps_text));
        // Temperatures are shown to one decimal, followed by the degree Celsius sign U+2103.
        assertEquals("25.3 \u2103", text(dash, R.id.temp_tds_text));
        assertEquals("24.8 \u2103", text(dash, R.id.temp_probe_text));
        for (int card : new int[] {R.id.output_tds_card, R.id.dash_card_litres, R.id.dash_card_flow, R.id.dash_card_hours,
                R.id.dash_card_water_level, R.id.dash_card_power_state, R.id.dash_card_lps, R.id.dash_card_temp_probe})
            assertTrue(visible(dash, card));
        // Three filters leave the grid uneven, so a pad card fills the fourth cell.
        assertEquals("Sediment filter 74%;Carbon filter 81%;RO membrane 87%;pad;", bars(dash));
        // Reading the device also writes the phone's clock to its settings. The pattern accepts
        // any moment in the shape of a three-letter month, then day, year and hh:mm.
        assertTrue(device.settings()[3].matches("[A-Z][a-z]{2} \\d{2} \\d{4} \\d{2}:\\d{2}"));
        DeviceRecord stored = DeviceDao.findByUdid(dash.getDatabase(), WIFI);
        assertEquals(1520, stored.getLastState().getInt("litres"));
        // A reading taken from the device is stored with isSync true, since the cloud has not yet
        // seen it.
        assertTrue(stored.isSync());
        // In direct mode Direct connect is hidden, because the phone is already on the device's
        // network.
        assertEquals("Notifications;Service center;Upload invoice;Settings;", visibleItems(dash));

        opened.pause();
        // Pausing the direct dashboard unbinds the process and removes the saved configuration of
        // the access point.
        assertNull(connectivity().getBoundNetworkForProcess());
        assertNull(shadowOf(wifiManager()).getWifiConfiguration(1));
    }

    /**
     * Direct connect is refused while the hotspot is on, turns Wi-Fi back on when it is off, and
     * falls back to the cloud dashboard when the device never comes up.
     */
    @Test
    @Config(shadows = HotspotWifiManager.class)
    public void directConnectNeedsWifiWithoutHotspotAndFallsBackWhenTheDeviceIsOutOfReach() throws Exception {
        DashboardActivity dash = own("9000000001", WIFI);
        // The static on flag is read by the HotspotWifiManager shadow installed through @Config.
        // It is cleared again before the Wi-Fi-off check.
        HotspotWifiManager.on = true;
        // While the hotspot is on, Direct connect starts nothing and only shows a toast.
        assertNull(select(dash, R.id.dash_menu_option_direct_connect));
        assertEquals("Please turn off the Wi-Fi hotspot first", ShadowToast.getTextOfLatestToast());
        HotspotWifiManager.on = false;
        wifiManager().setWifiEnabled(false);
        // With Wi-Fi off the selection is refused as well, but the dashboard switches Wi-Fi back
        // on, so the next attempt below can go ahead.
        assertNull(select(dash, R.id.dash_menu_option_direct_connect));
        assertEquals("Wi-Fi is off", ShadowToast.getTextOfLatestToast());
        assertTrue(wifiManager().isWifiEnabled());

        // A connection stuck in SCANNING is neither connected nor idle, which leaves the connect
        // screen waiting for the device's network.
        WifiInfo scanning = ShadowWifiInfo.newInstance();
        shadowOf(scanning).setSupplicantState(SupplicantState.SCANNING);
        shadowOf(wifiManager()).setConnectionInfo(scanning);
        DirectConnectActivity connect = Robolectric.buildActivity(DirectConnectActivity.class,
                select(dash, R.id.dash_menu_option_direct_connect)).setup().get();
        // Once the connect screen starts, network 0 is enabled.
        assertTrue(shadowOf(wifiManager()).isNetworkEnabled(0));
        pass(1);
        // The device's network drops, is enabled again and stays down: two minutes later the
        // connection fails, once.
        wifiOn("IOT5-AV7-" + WIFI, SupplicantState.DISCONNECTED);
        // The drop comes at about 1 s, and by 62 s nothing has been started.
        pass(61);
        assertNull(shadowOf(connect).getNextStartedActivity());
        pass(60);
        // By 122 s the two-minute timeout counted from the drop has fired and shown the failure
        // toast with its code.
        assertEquals("Could not connect to the device (002)", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(connect).getNextStartedActivity();
        // The fallback opens the cloud dashboard for the same device, and its intent carries no
        // direct extra.
        assertEquals(WIFI, back.getStringExtra("deviceId"));
        pass(121);
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertFalse(back.hasExtra("direct"));
        // After the failure, no configuration remains at network 0 either.
        assertNull(shadowOf(wifiManager()).getWifiConfiguration(0));
    }

    /**
     * An M1 device read directly has its TDS temperature converted for display, and corrupt or
     * missing readings leave the stored state unchanged.
     */
    @Test
    public void readingsStraightFromTheDeviceAreCheckedAndAnM1sTdsTemperatureIsConverted() throws Exception {
        DashboardActivity dash = directConnect(own("9000000001", M1), "IOT5-M1-5CCF7F3A91B2");
        idleUntil(() -> text(dash, R.id.litres_text).equals("1520"));
        // The M1's stored temp_tds is about 238.94, yet 23.8 ℃ is shown. The conversion therefore
        // applies to the display only, while the raw value is kept in the record.
        assertEquals("23.8 \u2103", text(dash, R.id.temp_tds_text));
        assertEquals("24.8 \u2103", text(dash, R.id.temp_probe_text));
        assertEquals(238.94, DeviceDao.findByUdid(dash.getDatabase(), M1).getLastState().getDouble("temp_tds"), 0.01);

        // The device now reports a higher count together with the isCorrupt flag. The dashboard
        // rejects the reading, shows an error and keeps 1520.
        device.readings().put("litres", 1600);
        device.readings().put("isCorrupt", 1);
        pull(dash);
        waitFor(dash, "Could not get the latest data from the purifier");
        pass(4);
        // The error text is gone four seconds later, so it is transient and doesn't need to be
        // dismissed.
        assertFalse(shows(dash.getWindow().getDecorView(), "Could not get the latest data from the purifier"));
        // With the device stopped, the refresh fails the same way, and both the screen and the
        // stored state keep the last good reading.
        device.stop();
        pull(dash);
        waitFor(dash, "Could not get the latest data from the purifier");
        assertEquals("1520", text(dash, R.id.litres_text));
        assertEquals(1520, DeviceDao.findByUdid(dash.getDatabase(), M1).getLastState().getInt("litres"));
    }

    /**
     * Eight taps on the TDS card open a password dialog. The password is the code issued for an
     * open service request, and a correct one leads to a choice of filters to reset.
     */
    @Test
    public void serviceModeChecksTheServicePasswordAndResetsTheChosenFilters() throws Exception {
        // The cloud state is posted before own, so the very first load already has the TDS card
        // and the filter data.
        cloudState(WIFI, "{\"tds_out\":42,\"litres\":1520,\"hours\":730,\"timestamp\":1751400000000}");
        DashboardActivity dash = own("9000000001", WIFI);
        idleUntil(() -> text(dash, R.id.litres_text).equals("1520"));
        assertEquals("Sediment filter 74%;Carbon filter 81%;RO membrane 87%;pad;", bars(dash));

        View tds = dash.findViewById(R.id.output_tds_card);
        // Seven taps open nothing, and the eighth opens the service-mode dialog.
        for (int i = 0; i < 7; i++)
            tds.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        tds.performClick();
        MaterialDialog cancelled = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Service mode", cancelled.getTitleView().getText().toString());
        // An empty password is refused inside the dialog itself, with an error on the input.
        cancelled.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Enter the password", cancelled.getInputEditText().getError().toString());
        cancelled.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(cancelled.isShowing());
        // After cancelling, eight more taps open the dialog again.
        for (int i = 0; i < 8; i++)
            tds.performClick();
        MaterialDialog password = (MaterialDialog) ShadowDialog.getLatestDialog();
        View submit = password.getActionButton(DialogAction.POSITIVE);
        password.getInputEditText().setText("123456");
        submit.performClick();
        // A well-formed password still fails while the device has no open service request, and the
        // server's message is shown on the input.
        idleUntil(() -> "No open service request for this device".equals(String.valueOf(password.getInputEditText().getError())));
        // Raising a service alert opens a request. The code the base's backend recorded for the
        // owner's phone then serves as the service password.
        call("POST", "/app/things/v1/raiseServiceAlert", "udid=" + WIFI + "&reason=Leak", dash.preferences.getString("user_session_id", ""));
        String otp = backend.lastOtp("9000000001");
        // One extra digit makes the code wrong, and it is refused as invalid.
        password.getInputEditText().setText(otp + "0");
        submit.performClick();
        idleUntil(() -> "Invalid service password".equals(String.valueOf(password.getInputEditText().getError())));
        password.getInputEditText().setText(otp);
        submit.performClick();
        idleUntil(() -> !password.isShowing());

        MaterialDialog filters = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog lists the filters in the same order as the arcs. Indices 0 and 1 choose the
        // sediment and carbon filters and leave the RO membrane as it was.
        assertEquals("[Sediment filter, Carbon filter, RO membrane]", filters.getItems().toString());
        filters.setSelectedIndices(new Integer[] {0, 1});
        filters.getActionButton(DialogAction.POSITIVE).performClick();
        idleUntil(() -> !filters.isShowing());
        assertEquals("Sediment filter 100%;Carbon filter 100%;RO membrane 87%;pad;", bars(dash));
        JSONArray metrics = DeviceDao.findByUdid(dash.getDatabase(), WIFI).getMetrics();
        // Two baselines move to the current counters, 1520 litres and 730 hours, while the third
        // stays 0. As a result the two reset arcs read 100%.
        assertEquals(1520, metrics.getJSONObject(11).getInt("baseline"));
        assertEquals(730, metrics.getJSONObject(12).getInt("baseline"));
        assertEquals(0, metrics.getJSONObject(13).getInt("baseline"));
    }

    /**
     * A reading taken over the access point is queued locally. The sync job uploads it only once a
     * network is connected, and the cloud then serves it back.
     */
    @Test
    public void statesReadFromTheDeviceAreSyncedByTheJobOnceANetworkIsBack() throws Exception {
        DashboardActivity dash = directConnect(own("9000000001", WIFI), "IOT5-AV7-A4CF12B7E9D3");
        idleUntil(() -> text(dash, R.id.litres_text).equals("1520"));
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(DeviceDataSync.TAG).iterator().next();
        // The job is scheduled to need a connected network and to enforce that requirement.
        assertEquals(JobRequest.NetworkType.CONNECTED, request.requiredNetworkType());
        assertTrue(request.requirementsEnforced());

        android.database.sqlite.SQLiteDatabase db = dash.getDatabase();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // Without an active network the job asks to be rescheduled, and the queued state stays.
        assertEquals(Job.Result.RESCHEDULE, runSyncJob());

        // Joining Home and reporting a connected Wi-Fi network lets the same job run with exactly
        // one queued state.
        wifiOn("Home", SupplicantState.COMPLETED);
        shadowOf(connectivity()).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertEquals(1, DeviceDao.loadStates(db).size());
        assertEquals(Job.Result.SUCCESS, runSyncJob());
        // The queue empties after the upload, and the record's isSync clears.
        idleUntil(() -> DeviceDao.loadStates(db).isEmpty());
        assertFalse(DeviceDao.findByUdid(db, WIFI).isSync());

        // With the local store wiped, the next login can only show 1520 if it fetches the state
        // the job uploaded.
        DeviceDao.deleteAll(db);
        DashboardActivity again = open(logIn("9000000001", PASSWORD));
        idleUntil(() -> text(again, R.id.litres_text).equals("1520"));
    }

    /**
     * A firmware-zero device reports no sensor data. It shows only its warranty and AMC, and its
     * AMC card replaces the TDS card as the way into service mode.
     */
    @Test
    public void aFirmwareZeroDeviceShowsItsWarrantyAndAmcAndItsAmcCardOpensServiceMode() throws Exception {
        DashboardActivity dash = own("9000000001", PAPER);
        // Only the AMC card shows, and the TDS card and the sensor grid are hidden.
        assertTrue(visible(dash, R.id.dash_card_amc));
        assertFalse(visible(dash, R.id.output_tds_card) || visible(dash, R.id.dash_grid_sensors));
        // The timestamp line gives the warranty start as today's date in yyyy-MM-dd.
        assertEquals("Warranty start date: " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), text(dash, R.id.timestamp));
        assertEquals("0 days left", dash.findViewById(R.id.dash_card_amc_progress).getContentDescription());
        // No AMC days remain, and every filter is full.
        assertEquals("Sediment filter 100%;Carbon filter 100%;RO membrane 100%;pad;", bars(dash));
        assertEquals("Notifications;Service center;Upload invoice;Settings;", visibleItems(dash));
        // With no TDS card, eight taps on the AMC card lead to service mode instead.
        for (int i = 0; i < 8; i++)
            dash.findViewById(R.id.dash_card_amc).performClick();
        assertEquals("Service mode", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    /**
     * A device claimed by one user and scanned by another opens with a not-owner message. Its menu
     * keeps only the service centre.
     */
    @Test
    public void anotherUsersDeviceGetsNoCloudStateAndOnlyTheServiceItem() throws Exception {
        // User 9000000001 claims the GSM device first, so user 9000000002's scan reaches a device
        // that already has an owner.
        register("9000000001");
        call("POST", "/app/things/verifyScan", "udid=" + GSM, session("9000000001"));
        register("9000000002");
        ScanDevicesActivity scan = Robolectric.buildActivity(ScanDevicesActivity.class, logIn("9000000002", PASSWORD)).setup().get();
        scan.findViewById(R.id.btn_scan_qr).performClick();
        // The scanner's intent is read off the scan screen. Its result is then delivered back with
        // the device's JSON id in the SCAN_RESULT extra.
        Intent zxing = shadowOf(scan).getNextStartedActivity();
        forgetStarted(scan);
        shadowOf(scan).receiveResult(zxing, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "{\"GALVOZA-ID\":\"" + GSM + "\"}"));
        DashboardActivity dash = open(nextStarted(scan));
        waitFor(dash, "You are not the owner of this device");
        // The record is stored but marked as not owned by the user.
        assertFalse(DeviceDao.findByUdid(dash.getDatabase(), GSM).isOwnedByUser());
        assertEquals("Service center;", visibleItems(dash));

        backend.stop();
        pull(dash);
        // With the backend stopped, a refresh reports that there is no internet connection.
        waitFor(dash, "No internet connection");
        assertEquals(ServiceCenterActivity.class.getName(), select(dash, R.id.dash_menu_option_action_service_connect).getComponent().getClassName());
        // Choosing the service centre here also finishes the dashboard.
        assertTrue(dash.isFinishing());
    }
}
