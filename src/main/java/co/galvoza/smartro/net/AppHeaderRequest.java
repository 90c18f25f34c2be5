/*
 * A Volley string request that adds fixed client headers to every call: a Basic Authorization
 * value, an app identifier and an OS description. It also sends whatever form params were set.
 */
package co.galvoza.smartro.net;

import android.os.Build;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Request that sends fixed app headers from getHeaders. getParams returns the params given to
 * setParams, or null if setParams was never called.
 */
public class AppHeaderRequest extends StringRequest {

    /**
     * Built once, when the class loads, from the platform release name and SDK level.
     * SessionRequest reads it as well.
     */
    public static final String osInfo =
            "Android: " + Build.VERSION.RELEASE + " (SDK: " + Build.VERSION.SDK_INT + ")";
    private                     Map<String, String> params;

    public AppHeaderRequest(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on each call, so changes to a returned map never carry over to a
        // later call.
        Map<String, String> headers = new HashMap<>();
        String endPointCred = "CLIENT_ID:CLIENT_SECRET";
        // NO_WRAP keeps the Base64 output on one line, because a line break would end the header
        // value.
        String auth = "Basic " + Base64.encodeToString(endPointCred.getBytes(),
                Base64.NO_WRAP);

        headers.put ("Authorization", auth);
        headers.put ("X-GALVOZA-APP", "co.galvoza.smartro; v5.2.4-1906040001");
        headers.put ("X-GALVOZA-OS", osInfo);
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }
}
