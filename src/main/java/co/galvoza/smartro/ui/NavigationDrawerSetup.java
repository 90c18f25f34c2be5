/*
 * Sets up a signed-in screen's drawer in one static call: the toolbar toggle, header texts from
 * preferences, a menu rebuilt from the stored device map, and one listener that routes taps.
 * Device items carry their own dashboard intent, which the listener starts; the fixed items are
 * matched by id. The header is reused and the menu cleared first, so calling this again leaves one
 * header and no duplicate items.
 */
package co.galvoza.smartro.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.service.LogoutService;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;
import co.galvoza.smartro.ui.user.LoginActivity;
import co.galvoza.smartro.ui.user.ManageAddressesActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer of the signed-in screens: the toolbar toggle, a header with the user's name and
 * phone, one item per device in "user_devices", then add a device, addresses and log out. Some
 * screens call this from onResume, so a call rebuilds the header texts and the menu.
 */
public class NavigationDrawerSetup {

    private static final String TAG = NavigationDrawerSetup.class.getSimpleName();

    public static void setupNavigationDrawer(BaseActivity activity, DrawerLayout drawerLayout,
                                             Toolbar toolbar, NavigationView navigationView) {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // setDrawerListener replaces the toggle of an earlier call instead of adding one more.
        drawerLayout.setDrawerListener(toggle);
        // Draws the toggle icon to match whether the drawer is open right now.
        toggle.syncState();

        // Reuses the first header when one exists; inflating on every call would stack a new
        // header under the old one each time.
        View header = navigationView.getHeaderCount() > 0 ? navigationView.getHeaderView(0)
                : navigationView.inflateHeaderView(R.layout.nav_header);
        TextView nameText = header.findViewById(R.id.nav_header_name);
        // A missing name or phone shows as empty text.
        nameText.setText(activity.preferences.getString("user_name", ""));
        TextView phoneText = header.findViewById(R.id.nav_header_phone);
        phoneText.setText(activity.preferences.getString("user_phone", ""));

        Menu menu = navigationView.getMenu();
        // Clearing drops the device items of an earlier call before the menu is inflated again;
        // without it, each call would add another copy of every item.
        menu.clear();
        navigationView.inflateMenu(R.menu.drawer_menu);

        // Device items take order 0, so they come before the menu's own items.
        try {
            // user_devices is a JSON object from udid to display name, and the default {} yields
            // no device items. For {"X":"Pump"}, one item titled Pump opens the dashboard with
            // deviceId X.
            JSONObject devices = new JSONObject(activity.preferences.getString("user_devices", "{}"));
            Iterator<String> udids = devices.keys();
            while (udids.hasNext()) {
                String udid = udids.next();
                Intent intent = new Intent(activity, DashboardActivity.class);
                intent.putExtra("deviceId", udid);
                // CLEAR_TOP finishes the screens above an existing dashboard in the task, so
                // switching devices does not pile up screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                menu.add(R.id.nav_group_devices, Menu.NONE, 0, devices.getString(udid))
                        .setIntent(intent);
            }
        } catch (JSONException e) {
            // Malformed JSON only logs. The device items added before the failure stay, along with
            // the fixed items.
            Log.e(TAG, e.getMessage());
        }

        navigationView.setNavigationItemSelectedListener(
                new DrawerItemListener(activity, drawerLayout));
    }

    private static class DrawerItemListener implements NavigationView.OnNavigationItemSelectedListener {

        private final BaseActivity activity;
        private final DrawerLayout drawerLayout;

        DrawerItemListener(BaseActivity activity, DrawerLayout drawerLayout) {
            this.activity = activity;
            this.drawerLayout = drawerLayout;
        }

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The drawer closes for every choice, before any screen starts.
            drawerLayout.closeDrawers();

            int id = item.getItemId();
            if (id == R.id.nav_add_device) {
                Intent intent = new Intent(activity, ScanDevicesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } else if (id == R.id.nav_addresses) {
                Intent intent = new Intent(activity, ManageAddressesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } else if (id == R.id.nav_logout) {
                // As DashboardActivity.logout: end the session, then log in afresh.
                activity.startService(new Intent(activity, LogoutService.class));
                // Finishing first keeps the signed-in screen off the back stack. NEW_TASK with
                // CLEAR_TASK then starts login in a fresh task, so back cannot return to any
                // earlier screen. Login opens without waiting for the service to finish.
                activity.finish();
                activity.showToast(R.string.app_logout_success, Toast.LENGTH_SHORT);
                Intent loginIntent = new Intent(activity, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(loginIntent);
                activity.overridePendingTransition(R.anim.anim_slide_in_left,
                        R.anim.anim_slide_out_left);
            } else {
                // Anything else is a device item, whose intent was set when the menu was built.
                activity.startActivity(item.getIntent());
            }
            // Returning true marks the item as handled, so the menu does not start the item's
            // intent a second time.
            return true;
        }
    }
}
