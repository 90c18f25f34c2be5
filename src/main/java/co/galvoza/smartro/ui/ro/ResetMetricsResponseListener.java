/*
 * Applies a successful metrics reset locally. Each metric whose name matches a key of the sent map
 * gets that value as its "baseline". Metrics are rebuilt into a new array, stored on the device,
 * saved to the database and shown again. The response body itself is not read, and the dialog is
 * dismissed in every case.
 */
package co.galvoza.smartro.ui.ro;

import co.galvoza.smartro.store.device.DeviceDao;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResetMetricsResponseListener implements Response.Listener<String> {
    final ResetMetricsCallback owner;
    final Map baseline;
    final JSONArray metrics;
    final MaterialDialog dialog;

    ResetMetricsResponseListener(ResetMetricsCallback owner, Map baseline, JSONArray metrics, MaterialDialog dialog) {
        this.owner = owner;
        this.baseline = baseline;
        this.metrics = metrics;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(String response) {
        // An empty map means nothing was reset, so the device and the database are left untouched.
        if (baseline.size() > 0) {
            JSONArray modified = new JSONArray();
            Set<String> keys = baseline.keySet();
            for (int j = 0; j < metrics.length(); j += 1) {
                try {
                    JSONObject metric = metrics.getJSONObject(j);
                    for (String key : keys) {
                        // Names are compared ignoring case, so "Sediment" and "sediment" count as
                        // the same metric.
                        if (metric.getString("name").equalsIgnoreCase(key)) {
                            // The baseline value is written into the metric object itself,
                            // replacing any earlier baseline.
                            metric.put("baseline", baseline.get(key));
                        }
                    }
                    // Unmatched metrics are kept unchanged; only a metric that throws (for example
                    // one without "name") is left out of the new array.
                    modified.put(metric);
                } catch (JSONException ignored) {
                }
            }
            owner.activity.device.setMetrics(modified);
            DeviceDao.updateMetrics(owner.activity.getDatabase(), owner.activity.device);
            owner.activity.updateViews();
        }
        dialog.dismiss();
    }
}
