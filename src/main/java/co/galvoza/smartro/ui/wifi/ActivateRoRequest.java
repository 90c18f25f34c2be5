package co.galvoza.smartro.ui.wifi;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

class ActivateRoRequest extends StringRequest {
    final ActivateRoActivity.InitialStateResponseListener owner;

    ActivateRoRequest(ActivateRoActivity.InitialStateResponseListener owner, int method, String url,
                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        this.owner = owner;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-url-encoded");
        headers.put("Connection", "keep-alive");

        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("n", this.owner.activity.wifiSsid);
        params.put("p", this.owner.activity.wifiPassword);
        params.put("u", this.owner.activity.preferences.getString("user_phone", ""));
        params.put("a", "APP_ID_PLACEHOLDER");

        return params;
    }
}
