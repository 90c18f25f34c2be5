package co.galvoza.smartro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import co.galvoza.smartro.ui.StartActivity;
import co.galvoza.smartro.ui.ro.DashboardActivity;
import co.galvoza.smartro.ui.user.LoginActivity;
import co.galvoza.smartro.ui.user.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends StandInTest {

    @Test
    public void loggedOutTheLauncherOffersLogInAndSignUp() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        assertFalse(preferences().getString("fcm_id", "").isEmpty());

        start.findViewById(R.id.start_btn_login).performClick();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // sign-up screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.start_btn_signup).performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withASessionAndADeviceTheLauncherOpensItsDashboard() throws Exception {
        register("9000000001");
        // The device is attached over HTTP before the log-in, so the account already has it when
        // the app logs in.
        call("POST", "/app/things/verifyScan", "udid=860311045522", session("9000000001"));
        logIn("9000000001", PASSWORD);

        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        // This is read without any idling, so the dashboard must already have been started by the
        // time setup returns.
        Intent dashboard = shadowOf(start).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("860311045522", dashboard.getStringExtra("deviceId"));

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        assertEquals("PL5G-5522", ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());
    }
}
