/*
 * Sends a scanned device's UDID to the backend as the single form parameter "udid". The method,
 * URL, session ID and success and error listeners are passed straight through to SessionRequest.
 */
package co.galvoza.smartro.ui.ro;

import java.util.HashMap;
import java.util.Map;

import co.galvoza.smartro.net.SessionRequest;

import com.android.volley.Response;

/**
 * Make a request to the backend to check on the validation of UDID
 */

class ScanDeviceVerifyRequest extends SessionRequest {
    final String udid;
    final ScanDevicesActivity activity;

    ScanDeviceVerifyRequest(ScanDevicesActivity activity, int method, String url, String sessionId, Response.Listener<String> listener, Response.ErrorListener errorListener, String udid) {

        super(method, url, sessionId, listener, errorListener);
        this.activity = activity;
        this.udid = udid;
    }

    /**
     * Volley encodes this map into the body of a POST request. A new map is built on each call and
     * holds only the UDID given at construction.
     */
    @Override
    protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("udid", this.udid);
            return params;
    }
}
