package co.galvoza.smartro.ui.wifi;

import b.b.a.a.m;
import b.b.a.s;

import java.util.HashMap;
import java.util.Map;

class UpdateWifiRequest extends m {
    final UpdateWifiActivity activity;

    UpdateWifiRequest(UpdateWifiActivity activity, int method, String url,
                      s.b_2 listener, s.a_2 errorListener) {
        super(method, url, listener, errorListener);

        this.activity = activity;
    }

    @Override
    public Map<String, String> k() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-url-encoded");

        return headers;
    }

    @Override
    protected Map<String, String> m() {
        Map<String, String> params = new HashMap<>();
        params.put("n", this.activity.wifiSsid);
        params.put("p", this.activity.wifiPassword);

        return params;
    }
}
