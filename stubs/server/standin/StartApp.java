package standin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.ui.StartActivity;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start of the app under its host stand-in, Robolectric: starts the launcher as Android would,
 * with the app's Volley queue pointed at the backend and RO device stand-ins (started here unless
 * already listening on the given ports) and the device address handed out by DHCP set to this
 * machine, then prints what the launcher shows. Args: backend port, device port.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int devicePort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        if (!listening(backendPort))
            BackendStandIn.main(new String[] {String.valueOf(backendPort)});
        if (!listening(devicePort))
            DeviceStandIn.main(new String[] {String.valueOf(devicePort), "A4CF12B7E9D3", String.valueOf(backendPort)});
        System.setProperty("standin.backend.port", String.valueOf(backendPort));
        System.setProperty("standin.device.port", String.valueOf(devicePort));
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void start() {
        ShadowChoreographer.setPaused(true); // frames only when the clock moves
        SmartROApp app = (SmartROApp) RuntimeEnvironment.getApplication();
        StandInRouting.route(app, Integer.getInteger("standin.backend.port"), Integer.getInteger("standin.device.port"));

        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + " shows: " + texts);
        android.content.Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            System.out.println("and opens " + next.getComponent().getClassName());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
