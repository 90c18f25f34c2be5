package co.galvoza.smartro.net;

import android.os.Build;
import android.util.Base64;

import b.b.a.a.m;
import b.b.a.s;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends fixed app headers from k. m returns the params given to setParams, or null if
 * setParams was never called.
 */
public class AppHeaderRequest extends m {

    /**
     * Built once at class load, for example "Android: 9 (SDK: 28)".
     */
    public static final String osInfo =
            "Android: " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
    private                     Map<String, String> params;

    public AppHeaderRequest(int method, String url, s.b_2<String> listener,
                            s.a_2 errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Map<String, String> k() {
        Map<String, String> headers = new HashMap<>();
        String endPointCred = "CLIENT_ID:CLIENT_SECRET";
        // Basic scheme. The credential string is encoded with the platform default charset, then
        // as Base64.
        String auth = "Basic " + Base64.encodeToString(endPointCred.getBytes(),
                Base64.DEFAULT);

        headers.put ("Authorization", auth);
        headers.put ("X-GALVOZA-APP", "co.galvoza.smartro; v5.2.4-1906040001");
        headers.put ("X-GALVOZA-OS", osInfo);
        return headers;
    }

    @Override
    protected Map<String, String> m() {
        return params;
    }
}
