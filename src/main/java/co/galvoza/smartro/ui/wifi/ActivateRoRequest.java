package co.galvoza.smartro.ui.wifi;

import b.b.a.a.m;
import b.b.a.s;

import java.util.HashMap;
import java.util.Map;

class ActivateRoRequest extends m {
    final ActivateRoActivity.InitialStateResponseListener owner;

    ActivateRoRequest(ActivateRoActivity.InitialStateResponseListener owner, int method, String url,
                      s.b_2 listener, s.a_2 errorListener) {
        super(method, url, listener, errorListener);

        this.owner = owner;
    }

    @Override
    public Map<String, String> k() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-url-encoded");
        headers.put("Connection", "keep-alive");

        return headers;
    }

    @Override
    protected Map<String, String> m() {
        Map<String, String> params = new HashMap<>();
        params.put("n", this.owner.activity.wifiSsid);
        params.put("p", this.owner.activity.wifiPassword);
        params.put("u", this.owner.activity.preferences.getString("user_phone", ""));
        params.put("a", "APP_ID_PLACEHOLDER");

        return params;
    }
}
