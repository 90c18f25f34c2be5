/*
 * Shows the notification history of one device, whose id arrives as the "deviceId" extra. Each
 * time the screen starts, a GET request carrying the session id is queued and every notification
 * the app has posted is cancelled. The response listener clears and refills the notifications
 * list, which the adapter reads directly, then refreshes the ListView. Network failures only raise
 * a toast. Leaving with back returns to DashboardActivity with the same device id.
 */
package co.galvoza.smartro.ui.ro;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.net.SessionRequest;
import co.galvoza.smartro.ui.NavigationDrawerSetup;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotificationsActivity extends BaseActivity {

    private static final String TAG = DeviceNotificationsActivity.class.getSimpleName();
    private Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * This is the same list object the adapter holds. The response listener changes it in place,
     * so the ListView shows the new entries only after notifyDataSetChanged.
     */
    private List<Map<String, String>> notifications;
    private NotificationAdapter adapter;
    /**
     * Read once in onCreate. If the extra is absent it is null, and string concatenation then puts
     * the text "null" into the request URL.
     */
    private String deviceId;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The dashboard is restarted with the device id so it reopens on the same device.
        // CLEAR_TOP removes any activities stacked above an existing dashboard instance.
        Intent intent = new Intent(this, DashboardActivity.class);
        Bundle extras = new Bundle();
        extras.putString("deviceId", deviceId);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This screen is finished before the dashboard is started, and the slide-right transition
        // is applied after both.
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_notifications);
        drawerLayout = findViewById(R.id.dn_drawer_layout);
        toolbar = findViewById(R.id.dn_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getText(R.string.dn_activity_title));
        navigationView = findViewById(R.id.dn_navigation_view);
        // Starts empty and is filled only by the response listener.
        notifications = new ArrayList<>(0);
        adapter = new NotificationAdapter(notifications);
        ListView listview = findViewById(R.id.dn_lv);
        listview.setAdapter(adapter);
        // Read here because onStart, which runs after onCreate, builds the request URL from it.
        deviceId = getIntent().getStringExtra("deviceId");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The drawer is wired again on every resume, not only once.
        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout, toolbar, navigationView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to this screen refetches the list. The device id is
        // appended as is, without URL encoding.
        String url ="https://backend.example/app/things/v1/getDeviceNotifs?udid=" + deviceId;
        // An empty session id is sent when none is stored in the preferences.
        SessionRequest request = new SessionRequest(Request.Method.GET, url,
                preferences.getString("user_session_id", ""),
                new NotificationsResponseListener(), new NotificationErrorListener());
        SmartROApp.getInstance().addToRequestQueue(request);
        // clear all notifications posted by this app
        ((NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /*
     * Listener to fill the list with the device's notifications
     */
    private class NotificationsResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            // Cleared before parsing, so an error status or malformed reply leaves an empty list
            // rather than stale entries.
            DeviceNotificationsActivity.this.notifications.clear();
            try {
                JSONObject json = new JSONObject(response);
                int status = json.getInt("status");
                // A status of 0 means success. Any other value carries an "error" string, which is
                // only logged.
                if (status == 0) {
                    JSONObject jdata = json.getJSONObject("data");
                    JSONArray jar = jdata.getJSONArray("notifications");
                    // An empty array still goes through the loop, which adds nothing, so the user
                    // sees this toast over an empty list.
                    if (jar.length() == 0) {
                        Toast.makeText(getApplicationContext(), R.string.dn_err_no_notification,
                                Toast.LENGTH_LONG).show();
                    }
                    // Each item must have title, body and ts. A missing key throws JSONException,
                    // and the items added before it stay in the list.
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);
                        Map<String, String> map = new HashMap<>();
                        map.put("title", jo.getString("title"));
                        map.put("body", jo.getString("body"));
                        map.put("ts", jo.getString("ts"));
                        notifications.add(map);
                    }
                } else {
                    // Throws JSONException when "error" is absent, which leads to the same
                    // server-error toast through the catch.
                    String err = json.getString("error");
                    Log.e(TAG, "onResponse: " + err);
                    Toast.makeText(getApplicationContext(), R.string.app_server_error,
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.app_server_error,
                        Toast.LENGTH_LONG).show();
            }
            // The list was cleared above, so the adapter is told whatever the outcome.
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * Listener to display request errors
     */
    private class NotificationErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only NoConnectionError gets the no-internet text; every other error type falls back to the
            // server-error text.
            if (error instanceof NoConnectionError) {
                Toast.makeText(getApplicationContext(), R.string.app_no_internet,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.app_server_error,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /*
     * Adapter to display the device's notifications list
     */
    private class NotificationAdapter extends BaseAdapter {
        /**
         * Holds the activity's list object, not a copy, so both see the same entries.
         */
        private List<Map<String, String>> notifications;
        private LayoutInflater inflater;

        NotificationAdapter(List<Map<String, String>> notifications) {
            this.notifications = notifications;
            this.inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.notifications.size();
        }

        @Override
        public Object getItem(int i) {
            return this.notifications.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids follow list order and change when the list is
            // refilled.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // A recycled row is reused as is. Only a new row is inflated, and it is not attached
            // to the parent.
            if (view == null) {
                view = this.inflater.inflate(R.layout.activity_device_notifications_li, null);
            }
            Map<String, String> notification = notifications.get(i);
            TextView title = view.findViewById(R.id.dn_notification_title);
            title.setText(notification.get("title"));
            TextView body = view.findViewById(R.id.dn_notification_body);
            body.setText(notification.get("body"));
            TextView ts = view.findViewById(R.id.dn_notification_ts);
            // Keeps characters 0 to 15 of the timestamp string. A value shorter than 16 characters
            // makes substring throw.
            ts.setText(notification.get("ts").substring(0,16));
            return view;
        }
    }
}
