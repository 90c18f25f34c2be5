/*
 * Walks through each screen reached from the dashboard's menu, building every screen from the
 * intent the previous one fired, against the backend and device the base class runs. own registers
 * the user and claims each udid. The Wi-Fi one is claimed through the device's activate endpoint
 * with a home network name and password, and the others through a scan. menu and start check that
 * an intent names the expected activity before building it, so a wrong route fails at once.
 * Outcomes that arrive after a network reply are awaited through the toast and snackbar helpers,
 * which poll with idleUntil.
 */
package co.galvoza.smartro;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.galvoza.smartro.model.DeviceRecord;
import co.galvoza.smartro.store.StoreDbHelper;
import co.galvoza.smartro.store.device.DeviceDao;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.DeviceNotificationsActivity;
import co.galvoza.smartro.ui.ro.DeviceSettingsActivity;
import co.galvoza.smartro.ui.ro.InvoiceActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;
import co.galvoza.smartro.ui.ro.ServiceCenterActivity;
import co.galvoza.smartro.ui.wifi.ResetRoActivity;
import co.galvoza.smartro.ui.wifi.UpdateWifiActivity;
import co.galvoza.smartro.ui.wifi.UpdateWifiSelectActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Device management from the dashboard menu: notifications, service, invoice, settings, Wi-Fi, removal. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceManagementTest extends StandInTest {

    /**
     * own treats only WIFI as a Wi-Fi stack; any other udid is claimed by scan.
     */
    private static final String PHONE = "9000000007", WIFI = "A4CF12B7E9D3", GSM = "860311045522";

    // ----- helpers -----

    /** The user owns these devices (a gsm one by its scan, the wifi one by its activation) and logs in. */
    private DashboardActivity own(String... udids) throws Exception {
        register(PHONE);
        for (String udid : udids) {
            if (udid.equals(WIFI))
                new URL("http://127.0.0.1:" + device.port() + "/activate?n=HomeNet&p=homepass1&u=" + PHONE).openStream().close();
            else
                call("POST", "/app/things/verifyScan", "udid=" + udid, session(PHONE));
        }
        // Each udid is owned before the login, so the dashboard opens with all of them on the
        // account.
        return Robolectric.buildActivity(DashboardActivity.class, logIn(PHONE, PASSWORD)).setup().get();
    }

    private static <T extends Activity> T start(Intent intent, Class<T> type) {
        // The test fails if the intent targets another activity, and this check runs before any
        // activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Picks a dashboard menu entry and starts the screen it opens. */
    private static <T extends Activity> T menu(DashboardActivity dashboard, int item, Class<T> type) {
        // The menu item is selected through Robolectric as if the user chose it, and the screen it
        // starts is then built from that intent.
        shadowOf(dashboard).clickMenuItem(item);
        return start(nextStarted(dashboard), type);
    }

    /**
     * Settings are opened directly with the udid extra, skipping the dashboard, so the screen
     * reads the record as it is stored at that moment.
     */
    private DeviceSettingsActivity settings(String udid) {
        return start(new Intent(app, DeviceSettingsActivity.class).putExtra("udid", udid),
                DeviceSettingsActivity.class);
    }

    private static void toast(String text) {
        // The latest toast is polled because most messages appear only after a network reply.
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void snackbar(Activity activity, String text) {
        idleUntil(() -> {
            // The snackbar's text view exists only while a snackbar is showing, so it is looked up
            // again on each poll, and a null counts as not yet shown.
            TextView bar = activity.findViewById(android.support.design.R.id.snackbar_text);
            return bar != null && text.equals(bar.getText().toString());
        });
    }

    /**
     * Presses the positive button of the latest dialog. This throws a ClassCastException if the
     * last dialog is not a MaterialDialog.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    // ----- notifications -----

    @Test
    public void notificationsListTheDevicesOwnAndBackReopensItsDashboard() throws Exception {
        DashboardActivity dashboard = own(GSM);
        menu(dashboard, R.id.dash_menu_option_ic_notification, DeviceNotificationsActivity.class);
        // No alert has been raised yet, so the screen shows the no-notification toast.
        toast(app.getString(R.string.dn_err_no_notification));

        // Raising one alert creates the single notification the list then shows.
        call("POST", "/app/things/v1/raiseServiceAlert", "udid=" + GSM + "&reason=Water leakage&comments=Drips", session(PHONE));
        shadowOf(dashboard).clickMenuItem(R.id.dash_menu_option_ic_notification);
        ActivityController<DeviceNotificationsActivity> screen = Robolectric.buildActivity(DeviceNotificationsActivity.class, nextStarted(dashboard)).setup();
        DeviceNotificationsActivity notifications = screen.get();
        ListView list = notifications.findViewById(R.id.dn_lv);
        // The list fills asynchronously, so the adapter count is polled until it reaches 1.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Service request booked", ((TextView) row.findViewById(R.id.dn_notification_title)).getText().toString());
        // The body starts with reason, a colon, the comments and a full stop. Anything after that
        // is not checked.
        assertTrue(((TextView) row.findViewById(R.id.dn_notification_body)).getText().toString().startsWith("Water leakage: Drips."));
        assertTrue(((TextView) row.findViewById(R.id.dn_notification_ts)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // Shown again with a session the server refuses: the list is emptied on screen too.
        preferences().edit().putString("user_session_id", "expired").apply();
        // Stopping and restarting through the controller makes the screen load again on resume,
        // this time with the refused session.
        screen.pause().stop().restart().start().resume();
        toast(app.getString(R.string.app_server_error));
        // One pass lets the ListView lay out the emptied adapter before its children are counted.
        pass(1);
        assertEquals(0, list.getChildCount());

        notifications.onBackPressed();
        // Back starts the dashboard for the same device with deviceId, instead of only finishing.
        Intent back = nextStarted(notifications);
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(GSM, back.getStringExtra("deviceId"));
    }

    // ----- service centre -----

    @Test
    public void aServiceIsBookedAndTheCentresContactShown() throws Exception {
        // The third entry of the complaint-type suggestions is used, so the test doesn't rely on
        // how it is worded.
        ServiceCenterActivity service = menu(own(GSM), R.id.dash_menu_option_action_service_connect, ServiceCenterActivity.class);
        TextView type = service.findViewById(R.id.natureComplaint);
        EditText comments = service.findViewById(R.id.inputComplaintDetails);
        String reason = (String) ((AutoCompleteTextView) type).getAdapter().getItem(2);
        type.setText(reason);
        comments.setText("Drips under the tank");
        service.findViewById(R.id.btn_book_service).performClick();
        snackbar(service, app.getString(R.string.cs_request_booked));
        // A booked request clears the comment field.
        assertEquals("", comments.getText().toString());
        // The booking is confirmed on the server, where the notification holds reason, colon and
        // comments.
        assertTrue(call("GET", "/app/things/v1/getDeviceNotifs?udid=" + GSM, null, session(PHONE)).contains(reason + ": Drips under the tank"));

        service.findViewById(R.id.btn_show_service).performClick();
        // The centre's contact arrives in an AlertDialog after a request, so the test waits until
        // the latest dialog is one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Number: 18001033366\nEmail: service@purelife.example",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * A booking without a type shows a field error. An expired session, a stopped backend and a
     * failed contact lookup each show their own snackbar.
     */
    @Test
    public void serviceBookingNeedsATypeAndShowsEachError() throws Exception {
        ServiceCenterActivity service = menu(own(GSM), R.id.dash_menu_option_action_service_connect, ServiceCenterActivity.class);
        TextView type = service.findViewById(R.id.natureComplaint);
        service.findViewById(R.id.btn_book_service).performClick();
        // Without a type the field gets an error, and the button stays visible for another try.
        assertEquals(app.getString(R.string.cs_complaint_err_type), type.getError().toString());
        assertEquals(VISIBLE, service.findViewById(R.id.btn_book_service).getVisibility());

        type.setText("Water leakage");
        // The server refuses the expired session, and the snackbar asks the user to log in again.
        service.preferences.edit().putString("user_session_id", "expired").apply();
        service.findViewById(R.id.btn_book_service).performClick();
        snackbar(service, "Invalid session, please log in again");

        backend.stop();
        service.findViewById(R.id.btn_book_service).performClick();
        // With the backend stopped, booking shows the generic error. Showing the centre's contact
        // reports no internet instead, and the button stays usable.
        snackbar(service, "Something went wrong ! Please try again");
        service.findViewById(R.id.btn_show_service).performClick();
        snackbar(service, app.getString(R.string.app_no_internet));
        assertEquals(VISIBLE, service.findViewById(R.id.btn_show_service).getVisibility());
    }

    // ----- invoice -----

    private void cameraApp() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so the invoice screen can put a camera
        // intent into its chooser.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the roots of the first test's data dir
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** In the picker the user takes a photo (width x height, turned by EXIF, when width > 0; a file that is no image when width < 0) and comes back. */
    private void pick(InvoiceActivity invoice, int resultCode, int width, int height) throws Exception {
        // The first initial intent of the chooser is the camera intent. The path of its
        // EXTRA_OUTPUT Uri is taken under the cache dir, and the photo is written there.
        Intent chooser = shadowOf(invoice).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(app.getCacheDir(), photo.getPath());
        // A negative width writes text that decodes to no bitmap, and a width of 0 writes no file
        // at all.
        if (width < 0)
            Files.write(file.toPath(), "no image".getBytes());
        if (width > 0) {
            try (OutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            ExifInterface exif = new ExifInterface(file.getPath());
            // The EXIF tag asks for a quarter turn, so the app has to rotate the photo when it
            // reads it.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        // No data Intent comes back, because the photo reaches the app only through EXTRA_OUTPUT.
        shadowOf(invoice).receiveResult(chooser, resultCode, null);
    }

    /**
     * A portrait photo tagged with a quarter turn is scaled, uploaded and shown. Reopening the
     * screen shows the stored invoice again.
     */
    @Test
    public void anInvoicePhotoIsTurnedUploadedShownAndKept() throws Exception {
        DashboardActivity dashboard = own(GSM);
        InvoiceActivity invoice = menu(dashboard, R.id.dash_menu_option_action_upload_invoice, InvoiceActivity.class);
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        String[] asked = shadowOf(invoice).getLastRequestedPermission().requestedPermissions;
        // The upload button asks for camera and storage together.
        assertArrayEquals(new String[] {CAMERA, WRITE_EXTERNAL_STORAGE}, asked);
        shadowOf(app).grantPermissions(asked);
        // Request code 103 is answered with both results 0, which is PERMISSION_GRANTED.
        invoice.onRequestPermissionsResult(103, asked, new int[] {0, 0});
        // The camera is registered only after the grant, and the button is pressed again to open
        // the chooser.
        cameraApp();
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        pick(invoice, Activity.RESULT_OK, 2048, 3072);
        ImageView image = invoice.findViewById(R.id.invoice_iv);
        idleUntil(() -> image.getDrawable() != null);
        assertEquals(app.getString(R.string.invoice_image_upload_success), ShadowToast.getTextOfLatestToast());
        // Once the upload succeeds, the upload button is hidden.
        assertEquals(GONE, invoice.findViewById(R.id.invoice_btn_upload).getVisibility());
        // scaled to half (both halves at least 1024 px) and turned upright
        String url = DeviceDao.findByUdid(invoice.getDatabase(), GSM).getInvoiceUrl();
        // The stored URL names the public backend host, and swapping in the local port fetches the
        // same file from the test backend.
        byte[] jpeg = new URL(url.replace("https://backend.example/", "http://127.0.0.1:" + backend.port() + "/")).openStream().readAllBytes();
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 2048 x 3072 photo is 3072 x 2048 after the quarter turn and is halved to 1536 x
        // 1024. A further halving would bring the height to 512, which is below 1024.
        assertEquals(1536, stored.getWidth());
        assertEquals(1024, stored.getHeight());

        // The reopened screen shows the stored invoice and no upload button, and it loads the
        // image asynchronously.
        InvoiceActivity again = menu(dashboard, R.id.dash_menu_option_action_upload_invoice, InvoiceActivity.class);
        ImageView shown = again.findViewById(R.id.invoice_iv);
        assertEquals(GONE, again.findViewById(R.id.invoice_btn_upload).getVisibility());
        idleUntil(() -> shown.getDrawable() != null);
    }

    /**
     * Covers camera denial with and without a rationale, a cancelled picker, a missing photo, a
     * file that is not an image, and an upload refused for a device the user no longer owns.
     */
    @Test
    public void invoicePermissionDenialsPickerOutcomesAndUploadErrors() throws Exception {
        InvoiceActivity invoice = menu(own(GSM), R.id.dash_menu_option_action_upload_invoice, InvoiceActivity.class);
        PackageManager packages = app.getPackageManager();
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        // With a rationale to show, a camera denial leads to an explanation dialog. Confirming it
        // asks again for the camera alone.
        shadowOf(packages).setShouldShowRequestPermissionRationale(CAMERA, true);
        invoice.onRequestPermissionsResult(103, new String[] {CAMERA, WRITE_EXTERNAL_STORAGE}, new int[] {-1, 0});
        confirm();
        assertArrayEquals(new String[] {CAMERA}, shadowOf(invoice).getLastRequestedPermission().requestedPermissions);
        // If the camera is denied again without a rationale, confirming opens this package's
        // app-details settings and shows a toast.
        shadowOf(packages).setShouldShowRequestPermissionRationale(CAMERA, false);
        invoice.onRequestPermissionsResult(103, new String[] {CAMERA}, new int[] {-1});
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(invoice).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:co.galvoza.smartro"), settings.intent.getData());
        assertEquals(app.getString(R.string.app_perm_setting), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE);
        cameraApp();
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        pick(invoice, Activity.RESULT_CANCELED, 64, 64);
        assertNull(d.a.a.b_2.a(app));
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        // A width of 0 writes no photo, so the capture error toast appears at once. Resetting the
        // toasts afterwards lets the next check see a new one.
        pick(invoice, Activity.RESULT_OK, 0, 0);
        assertEquals(app.getString(R.string.invoice_image_capture_err), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        // A file that is not an image fails while it is processed, which is why that toast is
        // polled for. By then the last dialog shown is no longer showing.
        pick(invoice, Activity.RESULT_OK, -1, 0);
        toast(app.getString(R.string.invoice_image_capture_err));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Once the device is delinked on the server, the upload is refused with the server's
        // message, and the button stays for another try.
        call("POST", "/app/things/delinkDevice", "udid=" + GSM, session(PHONE));
        invoice.findViewById(R.id.invoice_btn_upload).performClick();
        pick(invoice, Activity.RESULT_OK, 64, 64);
        toast("You do not own this device");
        assertEquals(VISIBLE, invoice.findViewById(R.id.invoice_btn_upload).getVisibility());
    }

    // ----- settings -----

    @Test
    public void settingsShowTheDeviceAndItsHomeWifi() throws Exception {
        // The device name, the udid and the home network given at activation are shown, along with
        // the Wi-Fi card and both buttons.
        DeviceSettingsActivity settings = menu(own(WIFI), R.id.dash_menu_option_action_settings, DeviceSettingsActivity.class);
        assertEquals("AV7-E9D3", text(settings, R.id.profile_tv_ro_name));
        assertEquals(WIFI, text(settings, R.id.device_id));
        // HomeNet and homepass1 are the values passed to the device's activate endpoint in own.
        assertEquals("HomeNet", text(settings, R.id.wifi_ssid));
        assertEquals("homepass1", text(settings, R.id.ds_tv_wifi_pass));
        for (int id : new int[] {R.id.settings_card_wifi_info, R.id.btn_change_wifi, R.id.btn_reset_device})
            assertEquals(VISIBLE, settings.findViewById(id).getVisibility());
    }

    @Test
    public void wifiOnlyForAWifiStackAndResetOnlyForAnOwnedDevice() throws Exception {
        // A GSM device gets no Wi-Fi card and no change button, but it can still be removed while
        // the user owns it.
        DeviceSettingsActivity gsm = menu(own(GSM), R.id.dash_menu_option_action_settings, DeviceSettingsActivity.class);
        assertEquals(GONE, gsm.findViewById(R.id.settings_card_wifi_info).getVisibility());
        assertEquals(GONE, gsm.findViewById(R.id.btn_change_wifi).getVisibility());
        assertEquals(VISIBLE, gsm.findViewById(R.id.btn_reset_device).getVisibility());

        // Marking the stored record as not owned and opening settings again hides the reset
        // button, so ownership is read from the local record each time the screen opens.
        DeviceRecord record = DeviceDao.findByUdid(gsm.getDatabase(), GSM);
        record.setOwnedByUser(false);
        DeviceDao.upsert(gsm.getDatabase(), record);
        assertEquals(GONE, settings(GSM).findViewById(R.id.btn_reset_device).getVisibility());
    }

    // ----- change the device's Wi-Fi -----

    @Test
    public void theDevicesWifiIsChanged() throws Exception {
        DeviceSettingsActivity settings = menu(own(WIFI), R.id.dash_menu_option_action_settings, DeviceSettingsActivity.class);
        // The IOT5 access point is in range but is left out of the list, which keeps only HomeNet
        // and Office.
        networksInRange("HomeNet", "IOT5-AV3-QR00C0FFEE42", "Office");
        settings.findViewById(R.id.btn_change_wifi).performClick();
        UpdateWifiSelectActivity select = start(nextStarted(settings), UpdateWifiSelectActivity.class);
        AutoCompleteTextView ssids = select.findViewById(R.id.upd_wifi_spinner_ssid);
        assertEquals(Arrays.asList("HomeNet", "Office"), items(ssids.getAdapter()));

        // A refresh replaces the list with the new scan, so HomeNet drops out and Cafe appears.
        networksInRange("Office", "Cafe");
        SwipeRefreshLayout refresh = select.findViewById(R.id.upd_wifi_swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        assertEquals(Arrays.asList("Office", "Cafe"), items(ssids.getAdapter()));

        ssids.setText("Office");
        ((TextView) select.findViewById(R.id.upd_wifi_input_wifi_password)).setText("office-pass");
        // The chosen network and password travel to the update screen. It sends them to the device
        // once the phone joins the access point, and then reopens settings.
        select.findViewById(R.id.upd_wifi_btn_update).performClick();
        UpdateWifiActivity update = start(nextStarted(select), UpdateWifiActivity.class);
        joinDeviceAccessPoint("IOT5-AV7-" + WIFI);
        DeviceSettingsActivity after = start(nextStarted(update), DeviceSettingsActivity.class);
        // The device's first setting and the reopened settings both show Office.
        assertEquals("Office", device.settings()[0]);
        assertEquals("Office", text(after, R.id.wifi_ssid));
        assertEquals("office-pass", text(after, R.id.ds_tv_wifi_pass));
    }

    /**
     * Copies the adapter's items in order, so lists can be compared with equals.
     */
    private static List<Object> items(Adapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(adapter.getItem(i));
        return items;
    }

    @Test
    public void wifiChoiceAndPasswordAreCheckedAndAFailedScanShown() {
        // The failed scan start is reported by a toast as the screen opens, but the form still
        // checks its input.
        shadowOf(wifiManager()).setStartScanSucceeds(false);
        UpdateWifiSelectActivity select = start(new Intent(app, UpdateWifiSelectActivity.class).putExtra("udid", WIFI),
                UpdateWifiSelectActivity.class);
        assertEquals(app.getString(R.string.upd_wifi_scan_wifi_failed), ShadowToast.getTextOfLatestToast());
        TextView ssid = select.findViewById(R.id.upd_wifi_spinner_ssid);
        TextView password = select.findViewById(R.id.upd_wifi_input_wifi_password);
        select.findViewById(R.id.upd_wifi_btn_update).performClick();
        assertEquals(app.getString(R.string.upd_wifi_err_select_no_wifi), ssid.getError().toString());
        // An IOT5 network is refused as the device's home network.
        ssid.setText("IOT5-AV3-QR00C0FFEE42");
        select.findViewById(R.id.upd_wifi_btn_update).performClick();
        assertEquals(app.getString(R.string.upd_wifi_err_select_iot5_wifi), ssid.getError().toString());
        ssid.setText("Office");
        // A password made only of spaces counts as empty, and the error shows on the password's
        // layout.
        password.setText("  ");
        select.findViewById(R.id.upd_wifi_btn_update).performClick();
        assertEquals(app.getString(R.string.upd_wifi_err_password),
                ((TextInputLayout) select.findViewById(R.id.upd_wifi_layout_wifi_password)).getError().toString());
        // While any of these errors stands, nothing is started.
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void aDeviceThatCannotJoinTheNewWifiShowsWhy() throws Exception {
        own(WIFI);
        // The device knows Office with a different password, so the join fails and the matching
        // error toast is shown.
        device.networks().put("Office", "office-pass");
        UpdateWifiActivity update = start(new Intent(app, UpdateWifiActivity.class).putExtra("udid", WIFI)
                .putExtra("ssid", "Office").putExtra("password", "wrong-pass"), UpdateWifiActivity.class);
        joinDeviceAccessPoint("IOT5-AV7-" + WIFI);
        toast(app.getString(R.string.app_ro_err_wifi_007));
        assertTrue(update.isFinishing());
        // The update screen finishes, and the stored home SSID stays HomeNet.
        assertEquals("HomeNet", DeviceDao.findByUdid(update.getDatabase(), WIFI).getUserSsid());
    }

    // ----- remove a device -----

    /** The removal ends in the device scan, with the device gone from the phone and the account. */
    private void removed(Activity from, String udid) throws Exception {
        // Removal has to end on the scan screen, with the local record and the cached user_devices
        // both emptied and a fresh login listing no devices.
        start(nextStarted(from), ScanDevicesActivity.class);
        assertNull(DeviceDao.findByUdid(StoreDbHelper.getDatabase(app), udid));
        assertEquals("{}", preferences().getString("user_devices", null));
        assertEquals(0, new JSONObject(call("POST", "/app/user/login", "phone=" + PHONE + "&password=" + PASSWORD, null))
                .getJSONArray("devices").length());
    }

    @Test
    public void aDeviceWithoutWifiIsDelinked() throws Exception {
        DeviceSettingsActivity settings = menu(own(GSM), R.id.dash_menu_option_action_settings, DeviceSettingsActivity.class);
        // A GSM device is delinked on the server right after confirmation, with no reset screen in
        // between.
        settings.findViewById(R.id.btn_reset_device).performClick();
        confirm();
        removed(settings, GSM);
    }

    @Test
    public void aWifiDeviceIsResetOverItsAccessPoint() throws Exception {
        DeviceSettingsActivity settings = menu(own(WIFI), R.id.dash_menu_option_action_settings, DeviceSettingsActivity.class);
        settings.findViewById(R.id.btn_reset_device).performClick();
        confirm();
        // A Wi-Fi device is reset over its access point, which also leaves the device no longer
        // activated.
        ResetRoActivity reset = start(nextStarted(settings), ResetRoActivity.class);
        joinDeviceAccessPoint("IOT5-AV7-" + WIFI);
        removed(reset, WIFI);
        assertFalse(device.activated());
    }

    @Test
    public void removalErrorsAreShownAndTheDeviceKept() throws Exception {
        own(GSM, WIFI);
        DeviceSettingsActivity gsm = settings(GSM);
        // Delinking on the server first makes the removal fail with the server's message, and the
        // local record stays.
        call("POST", "/app/things/delinkDevice", "udid=" + GSM, session(PHONE));
        gsm.findViewById(R.id.btn_reset_device).performClick();
        confirm();
        toast("You do not own this device");
        assertTrue(DeviceDao.exists(gsm.getDatabase(), GSM));

        device.stop();
        DeviceSettingsActivity wifi = settings(WIFI);
        // With Wi-Fi off the reset is refused and Wi-Fi is switched back on, just as with Direct
        // connect.
        wifiManager().setWifiEnabled(false);
        wifi.findViewById(R.id.btn_reset_device).performClick();
        assertEquals(app.getString(R.string.dc_err_wifi_off), ShadowToast.getTextOfLatestToast());
        assertTrue(wifiManager().isWifiEnabled());
        wifi.findViewById(R.id.btn_reset_device).performClick();
        confirm();
        ResetRoActivity reset = start(nextStarted(wifi), ResetRoActivity.class);
        joinDeviceAccessPoint("IOT5-AV7-" + WIFI);
        // With the device stopped, the reset over the access point fails. Settings reopen for the
        // same udid with the reset error toast, and the record is kept.
        assertEquals(WIFI, start(nextStarted(reset), DeviceSettingsActivity.class).getIntent().getStringExtra("udid"));
        assertEquals(app.getString(R.string.app_ro_err_reset_010), ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceDao.exists(wifi.getDatabase(), WIFI));
    }
}
