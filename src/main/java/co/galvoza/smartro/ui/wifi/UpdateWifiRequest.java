package co.galvoza.smartro.ui.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class UpdateWifiRequest extends StringRequest {
    final UpdateWifiActivity activity;

    UpdateWifiRequest(UpdateWifiActivity activity, int method, String url,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        this.activity = activity;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-url-encoded");

        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("n", this.activity.wifiSsid);
        params.put("p", this.activity.wifiPassword);

        return params;
    }
}
