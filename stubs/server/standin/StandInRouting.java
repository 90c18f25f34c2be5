package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import co.galvoza.smartro.SmartROApp;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Stand-in routing for runs and tests: a Volley queue whose HurlStack sends the maker's two backend
 * hosts to the backend stand-in and the RO device's address (127.0.0.1, as DHCP hands it to the app
 * here) to the device stand-in. Glide fetches images past Volley, so its URL loader gets the same
 * backend rewriting (glide). The app's own URLs stay as they are.
 */
public final class StandInRouting {

    private StandInRouting() {
    }

    /**
     * Points a running app at the stand-ins: its Volley queue, replacing (and stopping) the one it
     * made, the device address that DHCP hands out, 127.0.0.1 as Android stores it, and Glide.
     */
    public static void route(SmartROApp app, int backendPort, int devicePort) {
        app.getRequestQueue().stop();
        app.setRequestQueue(queue(app, backendPort, devicePort));
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.serverAddress = 0x0100007f;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
        glide(app, backendPort);
    }

    public static RequestQueue queue(Context context, int backendPort, int devicePort) {
        HurlStack.UrlRewriter rewriter = url -> url
                .replace("https://backend.example/", "http://127.0.0.1:" + backendPort + "/")
                .replace("https://device-service.example/", "http://127.0.0.1:" + backendPort + "/")
                .replace("http://127.0.0.1/", "http://127.0.0.1:" + devicePort + "/");
        return Volley.newRequestQueue(context, new HurlStack(rewriter));
    }

    /** Starts Glide afresh for this context with a URL loader that sends backend URLs to the stand-in. */
    private static void glide(Context context, int backendPort) {
        Glide.tearDown();
        Glide.get(context).getRegistry().replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factories) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
                        return new LoadData<>(url, new HttpUrlFetcher(new GlideUrl(url.toStringUrl()
                                .replace("https://backend.example/", "http://127.0.0.1:" + backendPort + "/")), 2500));
                    }

                    @Override
                    public boolean handles(GlideUrl url) {
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }
}
