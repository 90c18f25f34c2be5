package standin;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Stand-in routing for runs and tests: a Volley queue whose HurlStack sends the maker's two backend
 * hosts to the backend stand-in and the RO device's address (127.0.0.1, as DHCP hands it to the app
 * here) to the device stand-in. The app's own URLs stay as they are.
 */
public final class StandInRouting {

    private StandInRouting() {
    }

    public static RequestQueue queue(Context context, int backendPort, int devicePort) {
        HurlStack.UrlRewriter rewriter = url -> url
                .replace("https://backend.example/", "http://127.0.0.1:" + backendPort + "/")
                .replace("https://device-service.example/", "http://127.0.0.1:" + backendPort + "/")
                .replace("http://127.0.0.1/", "http://127.0.0.1:" + devicePort + "/");
        return Volley.newRequestQueue(context, new HurlStack(rewriter));
    }
}
