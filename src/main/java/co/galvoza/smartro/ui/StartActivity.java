/*
 * Launcher that routes by stored state. With a session it forwards to a dashboard or the scan
 * screen and finishes itself; otherwise it shows two buttons that open login or sign-up on top of
 * it. Only the path without a session inflates a layout.
 */
package co.galvoza.smartro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;
import co.galvoza.smartro.ui.user.LoginActivity;
import co.galvoza.smartro.ui.user.SignupActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Stores the push token under "fcm_id", which login and signup send. With a stored
 * session it opens the dashboard of the first device in "user_devices", or the device scan when
 * there is none; without one it offers log in and sign up.
 */
public class StartActivity extends BaseActivity {

    private static final String TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token is stored before the session check, so it is refreshed on every launch, signed
        // in or not.
        preferences.edit().putString("fcm_id", FirebaseInstanceId.getInstance().getToken()).apply();

        // Only the key's presence is tested; an empty session string still counts as signed in.
        if (preferences.getString("user_session_id", null) != null) {
            String deviceId = null;
            try {
                // The first key in the JSON object's iteration order is opened. An empty {} or
                // malformed JSON leaves deviceId null, which opens the scan.
                JSONObject devices = new JSONObject(preferences.getString("user_devices", "{}"));
                Iterator<String> udids = devices.keys();
                if (udids.hasNext())
                    deviceId = udids.next();
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }

            Intent intent;
            if (deviceId != null) {
                intent = new Intent(this, DashboardActivity.class);
                intent.putExtra("deviceId", deviceId);
            } else {
                intent = new Intent(this, ScanDevicesActivity.class);
            }
            startActivity(intent);
            // Finishing keeps the launcher off the back stack, so back from the next screen does
            // not return here.
            finish();
            return;
        }

        setContentView(R.layout.activity_start);

        Button loginButton = findViewById(R.id.start_btn_login);
        loginButton.setOnClickListener(new OpenClickListener(LoginActivity.class));

        Button signupButton = findViewById(R.id.start_btn_signup);
        signupButton.setOnClickListener(new OpenClickListener(SignupActivity.class));
    }

    /**
     * Opens a screen on top of this one, so back returns here.
     */
    private class OpenClickListener implements View.OnClickListener {

        private final Class<?> target;

        OpenClickListener(Class<?> target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent(StartActivity.this, target));
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        }
    }
}
