/*
 * Sends the invoice upload as a SessionRequest whose form body is replaced by three fields: the
 * activity's device udid, the base64 JPEG string and a fixed "image/jpeg" file type.
 */
package co.galvoza.smartro.ui.ro;

import java.util.HashMap;
import java.util.Map;

import co.galvoza.smartro.net.SessionRequest;

import com.android.volley.Response;

/**
 * Subclass of SessionRequest to override the request body data
 */
class InvoiceUploadRequest extends SessionRequest {
    final InvoiceActivity activity;
    final String imageData;

    InvoiceUploadRequest(InvoiceActivity activity, int method, String url,
                         String sessionId, Response.Listener<String> listener,
                         Response.ErrorListener errorListener, String data) {
        super(method, url, sessionId, listener, errorListener);
        this.activity = activity;
        this.imageData = data;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // udid is read from the activity when Volley builds the body, not when the request is
        // constructed.
        params.put("udid", activity.udid);
        params.put("imgdata", imageData);
        params.put("filetype", "image/jpeg");
        return params;
    }
}
