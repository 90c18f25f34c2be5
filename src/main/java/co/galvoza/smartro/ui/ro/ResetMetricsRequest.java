/*
 * Session request for the metrics reset that sends a JSON body instead of form parameters. The
 * body holds the device id and the filter map built by ResetMetricsCallback.
 */
package co.galvoza.smartro.ui.ro;

import co.galvoza.smartro.net.SessionRequest;

import com.android.volley.Response;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ResetMetricsRequest extends SessionRequest {
    final ResetMetricsCallback owner;
    final Map filterMap;

    ResetMetricsRequest(ResetMetricsCallback owner, int method, String url, String appVersion, String sessionId, Response.Listener<String> listener, Response.ErrorListener errorListener, Map filterMap) {
        super(method, url, appVersion, sessionId, listener, errorListener);
        this.owner = owner;
        this.filterMap = filterMap;
    }

    @Override
    public byte[] getBody() {
        JSONObject outer = new JSONObject();
        try {
            outer.put("udid", owner.activity.device.getDeviceId());
            // Example: map {"m1": 0} gives a body such as {"udid":"<device
            // id>","filter_map":{"m1":0}}; an empty map gives "filter_map":{}.
            outer.put("filter_map", new JSONObject(filterMap));
        } catch (JSONException e) {
            // If a put fails, the object built so far is still sent, possibly without filter_map.
            e.printStackTrace();
        }
        // getBytes() uses the platform default charset, not an explicitly named one.
        return outer.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
