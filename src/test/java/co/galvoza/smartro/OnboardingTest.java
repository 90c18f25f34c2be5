/*
 * Exercises device onboarding under Robolectric, following each path from discovery to a
 * dashboard: a Wi-Fi scan or a QR code leads to WifiSelectActivity, then to ActivateRoActivity or
 * SkipConnectActivity, and finally to DashboardActivity or back to the scan. At every hand-off the
 * tests check the intent extras, the DeviceRecord stored by udid, the user_devices preference and
 * the latest toast or dialog. They rely on helpers and state inherited from StandInTest, such as
 * networks in range, Wi-Fi states, the device's networks and readings, and the static
 * HotspotWifiManager flag. Flows that talk to the server register and log in before opening any
 * screen.
 */
package co.galvoza.smartro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.net.WifiConnectActivity;
import co.galvoza.smartro.store.StoreDbHelper;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;
import co.galvoza.smartro.ui.wifi.ActivateRoActivity;
import co.galvoza.smartro.ui.wifi.SkipConnectActivity;
import co.galvoza.smartro.ui.wifi.WifiSelectActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device onboarding: Wi-Fi scan, QR code, home Wi-Fi activation and skip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInTest.HotspotWifiManager.class)
public class OnboardingTest extends StandInTest {

    /**
     * Always grants fine location, so only the system location switch varies between calls; the
     * scan screen checks both before it scans.
     */
    private void location(boolean on) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    @Test
    public void aWifiScanListsTheDevicesAndATapOpensWifiSelect() {
        // Location must be granted and on, or the scan button shows a dialog instead of scanning.
        location(true);
        networksInRange("HomeNet", "IOT5-AV7-A4CF12B7E9D3");
        ActivityController<ScanDevicesActivity> screen = Robolectric.buildActivity(ScanDevicesActivity.class).setup();
        ScanDevicesActivity scan = screen.get();
        scan.findViewById(R.id.btn_start_scan).performClick();
        assertEquals(1, ((ViewPager) scan.findViewById(R.id.viewPagerScanDevices)).getCurrentItem());
        // Counts every SCAN_RESULTS_AVAILABLE broadcast, so the test can tell the first scan from
        // the second one the screen starts on its own.
        int[] scans = new int[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans[0]++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Changing the networks in range only after the first scan ensures the second scan sees a
        // different set.
        idleUntil(() -> scans[0] == 1);
        // The second scan finds another device; the list holds what both scans found.
        networksInRange("IOT5-PL5G-860311045522");
        ListView list = scan.findViewById(R.id.lv_snd_devices);
        TextView found = scan.findViewById(R.id.devices_found);
        idleUntil(() -> found.getVisibility() == View.VISIBLE);
        // Exactly two scans must have completed before the count appears: the list merges both
        // results, so it shows 2 devices even though the second scan sees only one.
        assertEquals(2, scans[0]);
        assertEquals("2 devices found", found.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // The adapter order is not fixed, so the AV7 row is found by its label rather than assumed
        // to be row 0.
        int av7 = list.getAdapter().getItem(0).toString().contains("AV7-E9D3") ? 0 : 1;
        list.performItemClick(null, av7, av7);
        Intent select = nextStarted(scan);
        assertEquals(WifiSelectActivity.class.getName(), select.getComponent().getClassName());
        // The extras expected here split the SSID IOT5-AV7-A4CF12B7E9D3: the part after the last
        // dash becomes deviceId, and the model plus the last four characters becomes deviceName
        // AV7-E9D3.
        assertEquals("A4CF12B7E9D3", select.getStringExtra("deviceId"));
        assertEquals("IOT5-AV7-A4CF12B7E9D3", select.getStringExtra("ssid"));
        assertEquals("AV7-E9D3", select.getStringExtra("deviceName"));

        // Back, and a new scan lists only the device still in range.
        scan.onBackPressed();
        // This scan follows the change to a single network, so the count drops to 1 and uses the
        // singular wording.
        scan.findViewById(R.id.btn_start_scan).performClick();
        idleUntil(() -> found.getVisibility() == View.VISIBLE);
        assertEquals("1 device found", found.getText().toString());

        // A scan left by pausing the screen does not block the next one.
        scan.findViewById(R.id.btn_start_scan).performClick();
        // Pausing while a scan is running must not leave it marked busy; otherwise the next tap
        // would never show a result and the wait would not end.
        screen.pause().resume();
        scan.findViewById(R.id.btn_start_scan).performClick();
        idleUntil(() -> found.getVisibility() == View.VISIBLE);
    }

    /** Taps the QR button of a new scan screen and hands it what ZXing's scanner gives back for the code. */
    private ScanDevicesActivity qr(String udid) {
        // Each call builds a fresh screen, so a QR result never sees state left by an earlier
        // scan.
        ScanDevicesActivity scan = Robolectric.setupActivity(ScanDevicesActivity.class);
        scan.findViewById(R.id.btn_scan_qr).performClick();
        ShadowActivity.IntentForResult started = shadowOf(scan).getNextStartedActivityForResult();
        // The result is matched by IntentIntegrator's request code, so the QR button has to start
        // ZXing's CaptureActivity with that code, the prompt and the beep turned off.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Scan the QRCode on your RO", started.intent.getStringExtra(Intents.Scan.PROMPT_MESSAGE));
        assertFalse(started.intent.getBooleanExtra(Intents.Scan.BEEP_ENABLED, true));
        // Drops the capture intent, so that callers reading the next started activity get the one
        // opened by the scan result.
        forgetStarted(scan);
        // An argument starting with a brace is handed over as raw text, which lets malformed codes
        // be tested; anything else is wrapped as a JSON object with the ID key the app reads.
        String code = udid.startsWith("{") ? udid : "{\"GALVOZA-ID\": \"" + udid + "\"}";
        shadowOf(scan).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        return scan;
    }

    private DeviceRecord stored(String udid) throws Exception {
        // Reads from the same database the app writes, so the assertions see what the screens
        // stored.
        return DeviceDao.findByUdid(StoreDbHelper.getDatabase(app), udid);
    }

    @Test
    public void aQrCodeOfAFreeWifiDeviceIsVerifiedStoredAndOpensWifiSelect() throws Exception {
        // The QR flow verifies the code with the server for the logged-in user, so the user is
        // registered and logged in before scanning.
        register("9000000005");
        logIn("9000000005", PASSWORD);
        Intent select = nextStarted(qr("A4CF12B7E9D3"));
        assertEquals(WifiSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("AV7-E9D3", select.getStringExtra("deviceName"));
        assertEquals("IOT5-AV7-A4CF12B7E9D3", stored("A4CF12B7E9D3").getSsid());
        // A device that has been verified but not activated is stored with its SSID and is not yet
        // owned by the user.
        assertFalse(stored("A4CF12B7E9D3").isOwnedByUser());
    }

    /** Joins the device's access point as Android reports it: supplicant states, the network callback, DHCP. */
    private void joinDeviceAccessPoint(WifiConnectActivity activity) {
        // Clears earlier intents, so only the screen opened after joining is seen by the caller.
        forgetStarted(activity);
        TextView status = activity.findViewById(R.id.cc_wifi_status);
        // Stepping through ASSOCIATING and then COMPLETED drives the status text in order; waiting
        // on each text confirms the screen handled each state before the next one arrives.
        wifiOn("IOT5-AV7-A4CF12B7E9D3", SupplicantState.ASSOCIATING);
        idleUntil(() -> status.getText().toString().equals("Connecting…"));
        wifiOn("IOT5-AV7-A4CF12B7E9D3", SupplicantState.COMPLETED);
        idleUntil(() -> status.getText().toString().equals("Authentication complete"));
        // Once authentication completes, the process must be bound to the device's network, which
        // is the one the SSID overload of this helper returns.
        assertEquals(joinDeviceAccessPoint("IOT5-AV7-A4CF12B7E9D3"), connectivity().getBoundNetworkForProcess());
    }

    private WifiSelectActivity wifiSelect(String phone) throws Exception {
        register(phone);
        logIn(phone, PASSWORD);
        networksInRange("HomeNet", "IOT5-AV7-A4CF12B7E9D3");
        WifiSelectActivity select = Robolectric.buildActivity(WifiSelectActivity.class, new Intent(app, WifiSelectActivity.class)
                .putExtra("deviceId", "A4CF12B7E9D3").putExtra("ssid", "IOT5-AV7-A4CF12B7E9D3").putExtra("deviceName", "AV7-E9D3")).setup().get();
        // WifiSelectActivity stores the device from its extras; the wait ensures the record exists
        // before the test reads it or moves on.
        idleUntil(() -> DeviceDao.exists(select.getDatabase(), "A4CF12B7E9D3"));
        return select;
    }

    /**
     * Fills the SSID and password fields, then taps connect, so that validation runs on exactly
     * these values.
     */
    private void connect(WifiSelectActivity select, String ssid, String password) {
        ((TextView) select.findViewById(R.id.wfs_spinner_ssid)).setText(ssid);
        ((TextView) select.findViewById(R.id.wifi_password)).setText(password);
        select.findViewById(R.id.btn_connect).performClick();
    }

    @Test
    public void theDeviceGetsTheHomeWifiIsActivatedAndOpensTheDashboard() throws Exception {
        // The device is given HomeNet and its password, so that activation with these values can
        // succeed.
        device.networks().put("HomeNet", "homepass1");
        WifiSelectActivity select = wifiSelect("9000000006");
        AutoCompleteTextView ssids = select.findViewById(R.id.wfs_spinner_ssid);
        // Both networks are in range, but only HomeNet is offered: the device's own access point
        // is left out of the home Wi-Fi choices.
        assertEquals(1, ssids.getAdapter().getCount());
        assertEquals("HomeNet", ssids.getAdapter().getItem(0));
        connect(select, "HomeNet", "homepass1");

        ActivateRoActivity activity = Robolectric.buildActivity(ActivateRoActivity.class, nextStarted(select)).setup().get();
        // The network enabled last must be the device's access point; WifiConfiguration keeps the
        // SSID and key in double quotes.
        WifiConfiguration config = shadowOf(wifiManager()).getWifiConfiguration(shadowOf(wifiManager()).getLastEnabledNetwork().first);
        assertEquals("\"IOT5-AV7-A4CF12B7E9D3\"", config.SSID);
        assertEquals("\"av7pass9D3\"", config.preSharedKey);
        joinDeviceAccessPoint(activity);
        Intent dashboard = nextStarted(activity);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // Activation must reach the device, and the device's settings at index 2 must hold the
        // phone number that registered.
        assertTrue(device.activated());
        assertEquals("9000000006", device.settings()[2]);
        DeviceRecord stored = stored("A4CF12B7E9D3");
        assertTrue(stored.isOwnedByUser());
        assertEquals("HomeNet", stored.getUserSsid());
        // The dashboard start also stores the device's last readings; tds_out is 42 here.
        assertEquals(42, stored.getLastState().getInt("tds_out"));
        // user_devices holds a JSON object that maps each owned udid to its display name.
        assertEquals("{\"A4CF12B7E9D3\":\"AV7-E9D3\"}", preferences().getString("user_devices", ""));
    }

    @Test
    public void homeWifiIsCheckedAndActivationErrorsGoBackToTheScan() throws Exception {
        WifiSelectActivity select = wifiSelect("9000000010");
        AutoCompleteTextView ssid = select.findViewById(R.id.wfs_spinner_ssid);
        // The checks run in order: empty SSID, the device's own network prefix, then a blank
        // password; the screen stays open until all three pass.
        connect(select, "", "homepass1");
        assertEquals("Select a Wi-Fi network", ssid.getError().toString());
        connect(select, "IOT5", "homepass1");
        assertEquals("Select your home Wi-Fi, not the purifier's network", ssid.getError().toString());
        connect(select, "HomeNet", " ");
        assertEquals("Enter the Wi-Fi password", ((TextInputLayout) select.findViewById(R.id.input_layout_wifi_password)).getError().toString());
        assertFalse(select.isFinishing());
        connect(select, "HomeNet", "homepass1");
        Intent activate = nextStarted(select);

        // Activating the device directly with another network and user makes it already activated,
        // so the app's own activation must be refused with that message.
        new URL("http://127.0.0.1:" + device.port() + "/activate?n=OtherNet&p=otherpass&u=9000000099").openStream().close();
        activationEndsInTheScanWith(activate, "This device is already activated");
        // With the device stopped, the same activation intent gets no reply and reports error 004.
        device.stop();
        activationEndsInTheScanWith(activate, "Activation failed: the device did not respond (004)");
    }

    private void activationEndsInTheScanWith(Intent activate, String message) {
        // Reuses one activation intent, so each failure is tested from the same start.
        ActivateRoActivity activity = Robolectric.buildActivity(ActivateRoActivity.class, activate).setup().get();
        joinDeviceAccessPoint(activity);
        assertEquals(ScanDevicesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipJoinsTheDeviceAndItsDashboardReadsTheDeviceDirectly() throws Exception {
        WifiSelectActivity select = wifiSelect("9000000007");
        select.findViewById(R.id.btn_skip).performClick();
        ActivityController<SkipConnectActivity> screen = Robolectric.buildActivity(SkipConnectActivity.class, nextStarted(select)).setup();
        SkipConnectActivity skip = screen.get();
        joinDeviceAccessPoint(skip);
        Intent dashboard = nextStarted(skip);
        screen.destroy();
        // Destroying the skip screen must unregister every network callback it registered.
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The dashboard reaches the device directly, using the id of the network that was enabled
        // and the device's address.
        assertEquals((int) shadowOf(wifiManager()).getLastEnabledNetwork().first, dashboard.getIntExtra("networkId", 0));
        assertEquals("127.0.0.1", dashboard.getStringExtra("serverIp"));

        // A new reading is set on the device after the skip, so the stored state can only become
        // 77 if the dashboard reads the device itself.
        device.readings().put("tds_out", 77);
        Robolectric.buildActivity(DashboardActivity.class, dashboard).setup();
        // Lookup errors count as not yet, so the wait keeps polling until the record holds the new
        // reading.
        idleUntil(() -> {
            try {
                return stored("A4CF12B7E9D3").getLastState().getInt("tds_out") == 77;
            } catch (Exception e) {
                return false;
            }
        });
        // Skipping never activates the device.
        assertFalse(device.activated());
    }

    @Test
    public void aDeviceNetworkThatKeepsDroppingIsGivenUpAfterThreeRetries() throws Exception {
        WifiSelectActivity select = wifiSelect("9000000008");
        select.findViewById(R.id.btn_skip).performClick();
        SkipConnectActivity skip = Robolectric.buildActivity(SkipConnectActivity.class, nextStarted(select)).setup().get();
        forgetStarted(skip);
        TextView status = skip.findViewById(R.id.cc_wifi_status);
        // Four rounds of SCANNING then DISCONNECTED: the first drop and three retries. The fourth
        // drop gives up, returning to WifiSelectActivity with error 002.
        for (int drop = 0; drop < 4; drop++) {
            wifiOn("IOT5-AV7-A4CF12B7E9D3", SupplicantState.SCANNING);
            // Waiting for each status text makes sure every state change is handled before the
            // next one is sent.
            idleUntil(() -> status.getText().toString().equals(app.getString(R.string.app_ro_wifi_state_scanning)));
            wifiOn("IOT5-AV7-A4CF12B7E9D3", SupplicantState.DISCONNECTED);
            idleUntil(() -> status.getText().toString().equals(app.getString(R.string.app_ro_wifi_state_disconnected)));
        }
        assertEquals(WifiSelectActivity.class.getName(), nextStarted(skip).getComponent().getClassName());
        assertEquals(app.getString(R.string.app_ro_err_conn_002), ShadowToast.getTextOfLatestToast());
        // The failure is reported once: later ticks open nothing more.
        pass(3);
        assertNull(shadowOf(skip).getNextStartedActivity());
    }

    private static String dialogText() {
        // The latest dialog is expected to be a MaterialDialog; the result reads as title, a
        // colon, then content.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog.getTitleView().getText() + ": " + dialog.getContentView().getText();
    }

    @Test
    public void locationPromptsAndEachScanErrorShowTheirMessage() {
        ScanDevicesActivity scan = Robolectric.setupActivity(ScanDevicesActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        // The screen asks for fine location with request code 101 as soon as it is set up, before
        // any tap.
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        scan.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission: Scanning for nearby devices needs the location permission.", dialogText());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // On denial, the positive button opens the app's settings page and waits for a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(scan).getNextStartedActivityForResult().intent.getAction());
        scan.findViewById(R.id.btn_start_scan).performClick();
        // A new request object shows that tapping scan asks for the permission again.
        assertTrue(asked != shadowOf(scan).getLastRequestedPermission());

        // The permission is granted but location is off, so the prompt to turn on location is
        // shown instead of a scan.
        location(false);
        scan.onRequestPermissionsResult(101, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Turn on location: Location is turned off. Turn it on to scan for nearby devices?", dialogText());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());
        // Clearing dialogs proves that the next tap shows a new location prompt of its own.
        ShadowDialog.reset();
        scan.findViewById(R.id.btn_start_scan).performClick();
        assertTrue(dialogText().startsWith("Turn on location"));

        location(true);
        // The hotspot flag is static and shared by the shadow, so it is reset right after use;
        // otherwise later scans would keep failing on it.
        HotspotWifiManager.on = true;
        scan.findViewById(R.id.btn_start_scan).performClick();
        assertEquals("Please turn off the Wi-Fi hotspot first", ShadowToast.getTextOfLatestToast());
        HotspotWifiManager.on = false;
        wifiManager().setWifiEnabled(false);
        scan.findViewById(R.id.btn_start_scan).performClick();
        assertEquals("Please turn on Wi-Fi", ShadowToast.getTextOfLatestToast());
        // The Wi-Fi-off check turns Wi-Fi back on as well as warning, so the next tap reaches the
        // scan itself.
        assertTrue(wifiManager().isWifiEnabled());
        shadowOf(wifiManager()).setStartScanSucceeds(false);
        scan.findViewById(R.id.btn_start_scan).performClick();
        assertEquals("Wi-Fi scan failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrDevicesGoByStackAndOwnership() throws Exception {
        register("9000000008");
        // A second user claims 860311045522 through the API with their own session, so the
        // logged-in user later finds it registered to someone else.
        String other = new JSONObject(call("POST", "/app/user/login", "phone=9000000008&password=" + PASSWORD + "&fcm_id=t", null)).getString("session");
        call("POST", "/app/things/verifyScan", "udid=860311045522", other);
        register("9000000009");
        logIn("9000000009", PASSWORD);
        // Marks A4CF12B7E9D3 activated to the logged-in user on HomeNet, so its QR code leads
        // straight to the dashboard.
        call("POST", "/app/things/deviceActivated", "udid=A4CF12B7E9D3&u=9000000009&n=HomeNet&p=homepass1", null);

        Intent dashboard = nextStarted(qr("A4CF12B7E9D3"));
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        // The first scan of an owned device asks the dashboard to refresh; scanning it again, once
        // it is stored, does not.
        assertTrue(dashboard.getBooleanExtra("refresh", false));
        assertEquals("HomeNet", stored("A4CF12B7E9D3").getUserSsid());
        assertTrue(stored("A4CF12B7E9D3").isOwnedByUser());
        dashboard = shadowOf(qr("A4CF12B7E9D3")).getNextStartedActivity();
        assertEquals("A4CF12B7E9D3", dashboard.getStringExtra("deviceId"));
        assertFalse(dashboard.getBooleanExtra("refresh", true));

        // A device owned by another user still opens the next screen with its id, shows the
        // warning and is stored as not owned.
        assertEquals("860311045522", nextStarted(qr("860311045522")).getStringExtra("deviceId"));
        assertEquals("This device is already registered to another user", ShadowToast.getTextOfLatestToast());
        assertFalse(stored("860311045522").isOwnedByUser());
        // QR00C0FFEE42 becomes owned straight away and is added to user_devices next to the
        // earlier entry.
        dashboard = nextStarted(qr("QR00C0FFEE42"));
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(stored("QR00C0FFEE42").isOwnedByUser());
        assertEquals("{\"A4CF12B7E9D3\":\"AV7-E9D3\",\"QR00C0FFEE42\":\"AV3-EE42\"}", preferences().getString("user_devices", ""));

        // A brace-prefixed, malformed code fails locally with a toast, and nothing is started.
        ScanDevicesActivity scan = qr("{GALVOZA-ID: 42");
        assertEquals("The QR code could not be read", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());
        scan = qr("FFFF00000000");
        // An unknown id is reported in a dialog only after the server answers, hence the wait
        // before reading it.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Verification failed: Device not registered", dialogText());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }
}
