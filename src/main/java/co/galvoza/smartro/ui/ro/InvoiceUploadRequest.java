package co.galvoza.smartro.ui.ro;

import java.util.HashMap;
import java.util.Map;

import co.galvoza.smartro.net.SessionRequest;

/**
 * Subclass of SessionRequest to override the request body data
 */
class InvoiceUploadRequest extends SessionRequest {
    final InvoiceActivity activity;
    final String imageData;

    InvoiceUploadRequest(InvoiceActivity activity, int method, String url,
                         String sessionId, b.b.a.s.b_2<String> listener,
                         b.b.a.s.a_2 errorListener, String data) {
        super(method, url, sessionId, listener, errorListener);
        this.activity = activity;
        this.imageData = data;
    }

    @Override
    protected Map<String, String> m() {
        // imgdata is the full NO_WRAP base64 JPEG from InvoiceImageEncodeTask, which is why
        // filetype is fixed to image/jpeg.
        Map<String, String> params = new HashMap<>();
        params.put("udid", activity.udid);
        params.put("imgdata", imageData);
        params.put("filetype", "image/jpeg");
        return params;
    }
}
