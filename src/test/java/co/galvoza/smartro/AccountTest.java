/*
 * Robolectric tests of the account screens, run end to end against the backend helper: launcher,
 * sign-up with OTP, login, password reset, addresses and the drawer's logout. Each test builds the
 * next activity from the intent the previous screen started, so it follows the app's real
 * navigation. idleUntil waits for replies that arrive asynchronously. Results are checked in the
 * app's preferences, the device table and the backend. Helpers such as register, logIn, session,
 * call, backend and PASSWORD come from the base class.
 */
package co.galvoza.smartro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.galvoza.smartro.service.LogoutService;
import co.galvoza.smartro.store.StoreDbHelper;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.ui.StartActivity;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;
import co.galvoza.smartro.ui.user.AddAddressActivity;
import co.galvoza.smartro.ui.user.LoginActivity;
import co.galvoza.smartro.ui.user.ManageAddressesActivity;
import co.galvoza.smartro.ui.user.ResetPassActivity;
import co.galvoza.smartro.ui.user.SignupActivity;

import com.android.volley.RequestQueue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StandInTest {

    /**
     * udid that the tests claim for the user through verifyScan before logging in.
     */
    private static final String GSM_DEVICE = "860311045522";

    /** Opens the launcher, taps one of its buttons and starts the screen it asks for. */
    private <T extends Activity> T fromLauncher(int button, Class<T> screen) {
        // With no stored session the launcher shows its buttons; creating it also stores the push
        // token, which later requests need.
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        start.findViewById(button).performClick();
        return open(screen, shadowOf(start).getNextStartedActivity());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails fast if the intent targets another screen, then runs the screen through create,
        // start and resume.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Error text shown under a TextInputLayout, or null when there is none.
     */
    private static CharSequence error(Activity a, int layout) {
        return ((TextInputLayout) a.findViewById(layout)).getError();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Page 0 holds the details form; page 1, the OTP form, is shown once a code has been sent.
     */
    private static int page(Activity a) {
        return ((ViewPager) a.findViewById(R.id.viewPagerVertical)).getCurrentItem();
    }

    /**
     * Runs a drawer item as a tap would, through the listener that NavigationDrawerSetup installs.
     */
    private static void pick(Activity a, int item) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Fills the sign-up form and asks for an OTP on a new screen built without the launcher, so no
     * push token is stored along the way.
     */
    private SignupActivity details(String name, String email, String phone, String password) {
        SignupActivity s = Robolectric.setupActivity(SignupActivity.class);
        type(s, R.id.inputName, name);
        type(s, R.id.inputEmail, email);
        type(s, R.id.inputMobile, phone);
        type(s, R.id.inputPassword, password);
        s.findViewById(R.id.btn_request_sms).performClick();
        return s;
    }

    @Test
    public void signUpFromTheLauncherRegistersAndOpensTheDeviceScan() {
        // Going through the launcher stores the push token, so the OTP request is actually sent.
        SignupActivity s = fromLauncher(R.id.start_btn_signup, SignupActivity.class);
        type(s, R.id.inputName, "Asha");
        type(s, R.id.inputEmail, "asha@example.com");
        type(s, R.id.inputMobile, "9000000002");
        type(s, R.id.inputPassword, PASSWORD);
        s.findViewById(R.id.btn_request_sms).performClick();
        // Page 1 means the backend accepted the details and sent a code; the screen echoes the
        // phone number for the user to check.
        idleUntil(() -> page(s) == 1);
        assertEquals("9000000002", ((TextView) s.findViewById(R.id.txt_edit_mobile)).getText().toString());

        // The backend records each code it issues, so the test can type the real one.
        type(s, R.id.inputOtp, backend.lastOtp("9000000002"));
        s.findViewById(R.id.btn_verify_otp).performClick();
        Intent next = nextStarted(s);
        assertEquals(ScanDevicesActivity.class.getName(), next.getComponent().getClassName());
        // Sign-up finishes itself and stores the account keys; a new account has no devices, so
        // the scan opens.
        assertTrue(s.isFinishing());
        assertEquals("Asha", preferences().getString("user_name", null));
        assertEquals("asha@example.com", preferences().getString("user_email", null));
        assertEquals("9000000002", preferences().getString("user_phone", null));
        assertFalse(preferences().getString("user_session_id", "").isEmpty());
    }

    @Test
    public void signUpChecksEachDetailTheOtpAndATakenPhone() throws Exception {
        // Each call uses a new screen with one field wrong: an empty name, an email with no domain
        // suffix, a nine-digit phone and a five-letter password. Each sets its own field error.
        SignupActivity s = details("", "asha@example.com", "9000000002", PASSWORD);
        assertEquals(s.getString(R.string.signup_err_name), error(s, R.id.input_layout_name));
        s = details("Asha", "asha@example", "9000000002", PASSWORD);
        assertEquals(s.getString(R.string.signup_err_email), error(s, R.id.input_layout_email));
        s = details("Asha", "asha@example.com", "900000002", PASSWORD);
        assertEquals(s.getString(R.string.signup_err_phone), error(s, R.id.input_layout_phone));
        s = details("Asha", "asha@example.com", "9000000002", "abcde");
        assertEquals(s.getString(R.string.signup_err_invalid_password), error(s, R.id.input_layout_password));
        // Without the launcher's push token nothing is sent either.
        s = details("Asha", "asha@example.com", "9000000002", PASSWORD);
        assertEquals(s.getString(R.string.app_no_internet), toast());
        assertNull(backend.lastOtp("9000000002"));

        // From here on the token exists, so requests reach the backend.
        preferences().edit().putString("fcm_id", "token").apply();
        register("9000000003");
        SignupActivity taken = details("Asha", "asha@example.com", "9000000003", PASSWORD);
        // The button returns once the reply is handled; the form stays on page 0 and shows the
        // backend's message.
        idleUntil(() -> taken.findViewById(R.id.btn_request_sms).getVisibility() == View.VISIBLE);
        assertEquals("Phone number already registered", toast());
        assertEquals(0, page(taken));

        SignupActivity otp = details("Asha", "asha@example.com", "9000000002", PASSWORD);
        idleUntil(() -> page(otp) == 1);
        // An empty OTP is caught before any request is made; a wrong one is rejected by the
        // backend and leaves no session.
        otp.findViewById(R.id.btn_verify_otp).performClick();
        assertEquals(otp.getString(R.string.signup_err_no_otp), toast());
        type(otp, R.id.inputOtp, "x");
        otp.findViewById(R.id.btn_verify_otp).performClick();
        idleUntil(() -> "Invalid OTP".equals(toast()));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.btn_verify_otp).getVisibility());
        assertNull(preferences().getString("user_session_id", null));
    }

    @Test
    public void logInStoresTheAccountAndOpensTheFirstDevicesDashboard() throws Exception {
        register("9000000001");
        String session = session("9000000001");
        call("POST", "/app/things/verifyScan", "udid=" + GSM_DEVICE, session);
        call("POST", "/app/user/addAddress", "house_number=12&area=MG Road&city=Pune&state=Maharashtra&pincode=411001", session);
        Map<String, String> sent = new HashMap<>();
        // Records each queued request's body by URL, so the login body can be checked for the push
        // token.
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            try {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                    sent.put(request.getUrl(), new String(request.getBody(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // getBody can throw; rethrowing as an AssertionError fails the test instead of
                // hiding the error.
                throw new AssertionError(e);
            }
        });

        LoginActivity login = fromLauncher(R.id.start_btn_login, LoginActivity.class);
        type(login, R.id.inputMobile, "9000000001");
        type(login, R.id.input_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // With one device claimed, login opens that device's dashboard.
        Intent next = nextStarted(login);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(GSM_DEVICE, next.getStringExtra("deviceId"));
        assertTrue(sent.get("https://backend.example/app/user/login").contains("fcm_id=" + preferences().getString("fcm_id", null)));

        assertFalse(preferences().getString("user_session_id", "").isEmpty());
        assertEquals("Asha", preferences().getString("user_name", null));
        assertEquals("9000000001", preferences().getString("user_phone", null));
        // Login copies the account from the reply: the address list, the device map from udid to
        // name, and a row in the device table.
        assertEquals("Pune", new JSONArray(preferences().getString("user_addr", null)).getJSONObject(0).getString("city"));
        assertEquals("PL5G-5522", new JSONObject(preferences().getString("user_devices", null)).getString(GSM_DEVICE));
        assertTrue(DeviceDao.exists(StoreDbHelper.getDatabase(app), GSM_DEVICE));
    }

    @Test
    public void logInChecksItsFieldsAndShowsEachFailure() throws Exception {
        register("9000000001");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Five digits fail the phone check before the password is looked at.
        type(login, R.id.inputMobile, "90000");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.login_err_phone), error(login, R.id.input_layout_phone));
        type(login, R.id.inputMobile, "9000000001");
        // A valid phone with an empty password fails on the password field.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.login_err_password), error(login, R.id.input_layout_password));

        // The token is set by hand because this screen skipped the launcher.
        preferences().edit().putString("fcm_id", "token").apply();
        type(login, R.id.input_password, "wrong1");
        login.findViewById(R.id.btn_login).performClick();
        // The button hides while the request is in flight and returns when it fails.
        assertEquals(View.GONE, login.findViewById(R.id.btn_login).getVisibility());
        idleUntil(() -> login.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        assertEquals("Invalid phone number or password", toast());
        assertNull(preferences().getString("user_session_id", null));

        // A user without devices goes to the device scan.
        assertEquals(ScanDevicesActivity.class.getName(), logIn("9000000001", PASSWORD).getComponent().getClassName());

        // With the backend stopped the request fails at the network level, which shows the
        // no-internet toast.
        backend.stop();
        LoginActivity offline = Robolectric.setupActivity(LoginActivity.class);
        type(offline, R.id.inputMobile, "9000000001");
        type(offline, R.id.input_password, PASSWORD);
        offline.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> offline.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        assertEquals(offline.getString(R.string.app_no_internet), toast());
    }

    @Test
    public void aForgottenPasswordIsResetByOtpAndTheNewOneLogsIn() throws Exception {
        register("9000000001");
        LoginActivity login = fromLauncher(R.id.start_btn_login, LoginActivity.class);
        // The forgot link opens the reset screen, and the test builds it from that intent.
        login.findViewById(R.id.forgot_pass).performClick();
        ResetPassActivity reset = open(ResetPassActivity.class, shadowOf(login).getNextStartedActivity());
        type(reset, R.id.inputMobile, "9000000001");
        reset.findViewById(R.id.btn_request_sms).performClick();
        idleUntil(() -> page(reset) == 1);

        type(reset, R.id.inputOtp, backend.lastOtp("9000000001"));
        type(reset, R.id.inputPassword, "newpass");
        // After the reset the app goes to login, and logIn with the new password then succeeds.
        reset.findViewById(R.id.btn_reset_password).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(reset).getComponent().getClassName());
        assertEquals(ScanDevicesActivity.class.getName(), logIn("9000000001", "newpass").getComponent().getClassName());
    }

    @Test
    public void resetChecksPhonePasswordAndOtp() throws Exception {
        register("9000000001");
        ResetPassActivity reset = Robolectric.setupActivity(ResetPassActivity.class);
        // A country prefix makes the phone invalid before any request is made.
        type(reset, R.id.inputMobile, "+919000000001");
        reset.findViewById(R.id.btn_request_sms).performClick();
        assertEquals(reset.getString(R.string.reset_pass_err_phone), error(reset, R.id.input_layout_phone));
        type(reset, R.id.inputMobile, "9000000009");
        reset.findViewById(R.id.btn_request_sms).performClick();
        // An unknown phone is refused by the backend, and the form stays on page 0.
        idleUntil(() -> "Phone number not registered".equals(toast()));
        assertEquals(0, page(reset));

        type(reset, R.id.inputMobile, "9000000001");
        reset.findViewById(R.id.btn_request_sms).performClick();
        idleUntil(() -> page(reset) == 1);
        // Five characters fail the length check and six pass it, which leaves the missing OTP as
        // the next error.
        type(reset, R.id.inputPassword, "abcde");
        reset.findViewById(R.id.btn_reset_password).performClick();
        assertEquals(reset.getString(R.string.reset_pass_err_invalid_password), error(reset, R.id.input_layout_password));
        type(reset, R.id.inputPassword, "abcdef");
        reset.findViewById(R.id.btn_reset_password).performClick();
        assertEquals(reset.getString(R.string.reset_pass_err_no_otp), error(reset, R.id.input_layout_otp));
        type(reset, R.id.inputOtp, "x");
        reset.findViewById(R.id.btn_reset_password).performClick();
        idleUntil(() -> "Invalid OTP".equals(toast()));
        assertEquals(View.VISIBLE, reset.findViewById(R.id.btn_reset_password).getVisibility());
        // A wrong code leaves the screen open with the button back for another try.
        assertFalse(reset.isFinishing());
    }

    @Test
    public void anAddressIsAskedForAddedAndListed() throws Exception {
        register("9000000001");
        // A user without devices lands on the scan screen after login.
        ScanDevicesActivity scan = open(ScanDevicesActivity.class, logIn("9000000001", PASSWORD));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 asks for an address, and its content intent opens the add screen.
        Notification asked = shadowOf(nm).getNotification(1);
        assertEquals(AddAddressActivity.class.getName(),
                shadowOf(asked.contentIntent).getSavedIntent().getComponent().getClassName());

        pick(scan, R.id.nav_addresses);
        // The addresses screen is kept as a controller so that its lifecycle can be driven later.
        ActivityController<ManageAddressesActivity> manage = Robolectric.buildActivity(ManageAddressesActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup();
        LinearLayout list = manage.get().findViewById(R.id.view_addr_layout);
        // The list starts empty because the user has no address yet.
        assertEquals(0, list.getChildCount());
        manage.get().findViewById(R.id.btn_add_address).performClick();
        AddAddressActivity add = open(AddAddressActivity.class, shadowOf(manage.get()).getNextStartedActivity());
        type(add, R.id.addr_house_number, "12");
        type(add, R.id.addr_area, "MG Road");
        type(add, R.id.addr_city, "Pune");
        AutoCompleteTextView state = add.findViewById(R.id.addr_state);
        // Item 20 must be Maharashtra, the state the saved card is expected to show.
        state.setText(state.getAdapter().getItem(20).toString());
        type(add, R.id.addr_pin, "411001");
        add.findViewById(R.id.btn_save_address).performClick();
        // The add screen finishes once the backend has saved the address.
        idleUntil(add::isFinishing);

        // Cycling the screen back to resumed makes it rebuild its list, which then holds the new
        // card.
        manage.pause().stop().restart().start().resume();
        assertEquals(1, list.getChildCount());
        assertEquals("411001", ((TextView) list.findViewById(R.id.addresses_card_pin)).getText().toString());
        assertEquals("Maharashtra", ((TextView) list.findViewById(R.id.addresses_card_state)).getText().toString());
        // The id in preferences must match the one the backend returns at login.
        String kept = new JSONObject(call("POST", "/app/user/login", "phone=9000000001&password=" + PASSWORD, null))
                .getJSONArray("addresses").getJSONObject(0).getString("id");
        assertEquals(kept, new JSONArray(preferences().getString("user_addr", null)).getJSONObject(0).getString("id"));
    }

    @Test
    public void anAddressNeedsASixDigitPinAStateAndASession() throws Exception {
        register("9000000001");
        logIn("9000000001", PASSWORD);
        AddAddressActivity add = Robolectric.setupActivity(AddAddressActivity.class);
        type(add, R.id.addr_house_number, "12");
        type(add, R.id.addr_area, "MG Road");
        type(add, R.id.addr_city, "Pune");
        add.findViewById(R.id.btn_save_address).performClick();
        // An empty state is refused before the pin is checked; a pin containing a letter is
        // refused next.
        assertEquals(add.getString(R.string.add_addr_err_state), ((TextView) add.findViewById(R.id.addr_state)).getError().toString());
        type(add, R.id.addr_state, "Kerala");
        type(add, R.id.addr_pin, "41a001");
        add.findViewById(R.id.btn_save_address).performClick();
        assertEquals(add.getString(R.string.add_addr_err_pin), ((TextView) add.findViewById(R.id.addr_pin)).getError().toString());
        // Nothing was saved: the stored list is still the empty one that login wrote.
        assertEquals("[]", preferences().getString("user_addr", null));

        // Without a session the add screen finishes at once and sends the user to login.
        preferences().edit().remove("user_session_id").apply();
        AddAddressActivity signedOut = Robolectric.setupActivity(AddAddressActivity.class);
        assertTrue(signedOut.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerListsTheUserAndDevicesAndLogsOut() throws Exception {
        register("9000000001");
        call("POST", "/app/things/verifyScan", "udid=" + GSM_DEVICE, session("9000000001"));
        DashboardActivity dashboard = open(DashboardActivity.class, logIn("9000000001", PASSWORD));
        NavigationView nav = dashboard.findViewById(R.id.navigation_view);
        assertEquals("Asha", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_name)).getText().toString());
        assertEquals("9000000001", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_phone)).getText().toString());
        Menu menu = nav.getMenu();
        // The device item comes first, titled with the device's name.
        assertEquals("PL5G-5522", menu.getItem(0).getTitle().toString());
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        // The listener started the device item's own intent: a dashboard for that udid.
        Intent device = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), device.getComponent().getClassName());
        assertEquals(GSM_DEVICE, device.getStringExtra("deviceId"));
        pick(dashboard, R.id.nav_add_device);
        assertEquals(ScanDevicesActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        pick(dashboard, R.id.nav_logout);
        // Logout starts LogoutService, which Robolectric only records; the test runs the service
        // itself to clear the data.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LogoutService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LogoutService.class, service).create().startCommand(0, 1);
        // The dashboard has already started login without waiting for the service.
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        for (String key : new String[]{"user_session_id", "user_name", "user_email", "user_phone", "user_addr", "user_devices"})
            assertFalse(key, preferences().contains(key));
        // Besides the removed keys, the device table no longer holds the udid.
        assertFalse(DeviceDao.exists(StoreDbHelper.getDatabase(app), GSM_DEVICE));
    }
}
