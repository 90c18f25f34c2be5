package co.galvoza.smartro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import co.galvoza.smartro.store.StoreDbHelper;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.ui.user.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import standin.BackendStandIn;
import standin.DeviceStandIn;
import standin.StandInRouting;

/**
 * Starts fresh backend and RO device stand-ins for each test and points the app at them, as the
 * start does: the Volley queue through StandInRouting, the device address through DHCP.
 */
public abstract class StandInTest {

    protected static final String PASSWORD = "secret1";

    protected BackendStandIn backend;
    protected DeviceStandIn device;
    protected SmartROApp app;

    @Before
    public void startStandIns() throws Exception {
        // Frames only when the clock moves (Iconify's spinning icons ask for one every frame).
        ShadowChoreographer.setPaused(true);
        // The flag is static, so without this reset one test's hotspot state would carry into the
        // next.
        HotspotWifiManager.on = false;
        backend = BackendStandIn.start(0, Paths.get("stubs/devices.json"));
        device = DeviceStandIn.start(0, "A4CF12B7E9D3").reportTo(backend.port());
        app = (SmartROApp) RuntimeEnvironment.getApplication();
        // The app keeps its database open in a static field, which outlives a test's application.
        DeviceDao.deleteAll(StoreDbHelper.getDatabase(app));
        StandInRouting.route(app, backend.port(), device.port());
    }

    @After
    public void stopStandIns() {
        app.getRequestQueue().stop();
        backend.stop();
        device.stop();
    }

    protected WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    protected SharedPreferences preferences() {
        // This is the preferences file the app keeps fcm_id in, which StartTest reads after the
        // launcher starts.
        return app.getSharedPreferences("iotfysmartro", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, moving its clock a frame at a time, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time, while each round moves the looper's own
        // clock only 20 ms, so a stalled wait fails by real time, not by simulated time.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper idles before the first check, so even a condition that already holds
            // costs one 20 ms step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's timers run for this long, a tenth of a second at a time. */
    protected static void pass(int seconds) {
        // For example, pass(3) runs 30 steps of 100 ms, which is 3 seconds on the looper's clock;
        // no real time passes and nothing waits for background threads.
        for (int i = 0; i < seconds * 10; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the activity to start another and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        // The one-element array lets the lambda keep the intent it took, because
        // getNextStartedActivity removes each intent it returns and cannot be asked twice.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Forgets the screens started so far, so that nextStarted gives the one started next. */
    protected static void forgetStarted(Activity activity) {
        // Each call takes one intent off the shadow's list, so the loop ends once the list is
        // empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** Wi-Fi with a hotspot switch, which Robolectric's WifiManager shadow lacks. */
    @Implements(WifiManager.class)
    public static class HotspotWifiManager extends ShadowWifiManager {
        /**
         * isWifiApEnabled reads this flag; tests set it directly and startStandIns resets it to
         * false.
         */
        static boolean on;

        @Implementation
        protected boolean isWifiApEnabled() {
            return on;
        }
    }

    /** The networks the phone's next Wi-Fi scans find. */
    protected void networksInRange(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids)
            results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + results.size(), "[WPA2-PSK]", -50, 2412));
        shadowOf(wifiManager()).setScanResults(results);
    }

    /** The phone's Wi-Fi: on this network in this supplicant state. */
    protected void wifiOn(String ssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifiManager()).setConnectionInfo(info);
    }

    /** Android joins the device's access point: supplicant state, a DHCP lease for the phone, the network callbacks. */
    protected Network joinDeviceAccessPoint(String ssid) {
        wifiOn(ssid, SupplicantState.COMPLETED);
        // The value goes straight into the DhcpInfo object the Wi-Fi manager returns, with no DHCP
        // exchange behind it.
        wifiManager().getDhcpInfo().ipAddress = 0x0204a8c0;
        Network network = ShadowNetwork.newInstance(7);
        // Only callbacks the app has registered by this point hear onAvailable; a callback
        // registered later is not told of this network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks())
            callback.onAvailable(network);
        return network;
    }

    protected ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user's session, from a log-in with the backend. */
    protected String session(String phone) throws Exception {
        // getString throws a JSONException when the reply has no session field, so a log-in
        // without a session fails the test here.
        return new JSONObject(call("POST", "/app/user/login", "phone=" + phone + "&password=" + PASSWORD + "&fcm_id=t", null))
                .getString("session");
    }

    /** Registers a user with the backend as the signup screen does. */
    protected void register(String phone) throws Exception {
        // The OTP has to be requested first, because registerUser sends whatever backend.lastOtp
        // holds for this phone at that moment.
        call("POST", "/app/user/v1/requestSignupOtp", "phone=" + phone, null);
        call("POST", "/app/user/v1/registerUser", "phone=" + phone + "&name=Asha&email=asha@example.com&password="
                + PASSWORD + "&otp=" + backend.lastOtp(phone) + "&fcm_id=t", null);
    }

    /** Logs in through the app's log-in screen and returns the intent of the screen it opens. */
    protected Intent logIn(String phone, String password) {
        preferences().edit().putString("fcm_id", "token").apply();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((TextView) login.findViewById(R.id.inputMobile)).setText(phone);
        ((TextView) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // nextStarted keeps idling and sleeping until the log-in has started another screen, up to
        // idleUntil's 15-second deadline.
        return nextStarted(login);
    }

    /** A plain HTTP call to the backend stand-in, for setting up what a test starts from. */
    protected String call(String method, String path, String form, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + path).openConnection();
        c.setRequestMethod(method);
        // The header goes out only when a session is given; register and session pass null.
        if (session != null)
            c.setRequestProperty("X-GALVOZA-SESSION", session);
        if (form != null) {
            // Without a form no body is written, and getResponseCode sends the request as it
            // stands.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection's getInputStream throws for a status of 400 and above, so those
        // replies are read from the error stream and returned like any other body.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
