package co.galvoza.smartro.net;

import android.util.Base64;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the AppHeaderRequest headers plus session and API version. getHeaders builds the whole map again
 * instead of extending the parent's, so a change to the shared headers must be made in both
 * classes.
 */
public class SessionRequest extends AppHeaderRequest {

    private final String session;
    private final String apiVersion;

    public SessionRequest(int method, String url, String session,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        this.session = session;
        // Without an explicit version the header carries "0".
        this.apiVersion = "0";
    }

    public SessionRequest(int method, String url, String apiVersion, String session,
                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        this.session = session;
        this.apiVersion = apiVersion;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String endPointCred = "CLIENT_ID:CLIENT_SECRET";
        String auth = "Basic " + Base64.encodeToString(endPointCred.getBytes(),
                Base64.NO_WRAP);

        headers.put ("Authorization", auth);
        headers.put ("X-GALVOZA-APP", "co.galvoza.smartro; v5.2.4-1906040001");
        headers.put ("X-GALVOZA-OS", AppHeaderRequest.osInfo);
        headers.put ("X-GALVOZA-SESSION", session);
        headers.put ("X-GALVOZA-API-VERSION", apiVersion);
        return headers;
    }

}
