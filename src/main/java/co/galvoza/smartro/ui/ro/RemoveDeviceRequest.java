/*
 * Session-authenticated request for removing a device. Its only form parameter is the udid of the
 * device shown in DeviceSettingsActivity, which is read from the activity each time Volley asks
 * for parameters.
 */
package co.galvoza.smartro.ui.ro;

import co.galvoza.smartro.net.SessionRequest;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

class RemoveDeviceRequest extends SessionRequest {

    final RemoveDeviceConfirmListener owner;

    RemoveDeviceRequest(RemoveDeviceConfirmListener confirmListener, int method, String url, String token,
                        Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, token, listener, errorListener);
        owner = confirmListener;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("udid", owner.owner.activity.deviceUdid);
        return params;
    }
}
