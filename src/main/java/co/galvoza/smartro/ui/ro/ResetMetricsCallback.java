/*
 * Turns the metric labels ticked in the service dialog into a map from metric name to reset value
 * and POSTs it. The response listener receives the same map and metrics array to update the local
 * baselines; the error listener restores the dialog button. The dialog stays open until one of
 * them runs.
 */
package co.galvoza.smartro.ui.ro;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ResetMetricsCallback implements MaterialDialog.SingleButtonCallback {
    final DashboardActivity activity;

    ResetMetricsCallback(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        // Indices point into activity.filterNames, so that list must match the dialog items in the
        // same order.
        Integer[] indices = dialog.getSelectedIndices();
        List<String> resetList = new ArrayList<>();
        // When nothing is selected, the reset list and map stay empty, and the request is still
        // sent with an empty filter_map.
        if (indices != null) {
            for (int index : indices) {
                resetList.add(activity.filterNames.get(index));
            }
        }

        // The same metrics array is handed to ResetMetricsResponseListener below, which writes the
        // baselines back into it.
        JSONArray metrics = this.activity.device.getMetrics();
        Map<String, Integer> filterMap = new HashMap<>();

        // Each selection is matched against metric labels, and the first match decides. Only the
        // units "hours" and "litres" (any case) enter the filter, with hoursValue or litresValue as
        // the value. Other units are skipped.
        for (int i = 0; i < resetList.size(); i += 1) {
            String reset = resetList.get(i);
            for (int j = 0; j < metrics.length(); j += 1) {
                try {
                    // A metric missing name, label or unit throws here; the exception is ignored
                    // and the search moves on to the next metric.
                    JSONObject metric = metrics.getJSONObject(j);
                    String name = metric.getString("name");
                    String label = metric.getString("label");
                    String unit = metric.getString("unit");
                    // Label matching is exact and case-sensitive, unlike the unit check. Example:
                    // label "Sediment" with unit "Hours" and hoursValue 0 puts that metric's name
                    // with value 0 into the map.
                    if (reset.equals(label)) {
                        int value;
                        if (unit.equalsIgnoreCase("hours")) {
                            value = this.activity.hoursValue;
                        } else if (unit.equalsIgnoreCase("litres")) {
                            value = this.activity.litresValue;
                        } else {
                            // Leaving on an unsupported unit also ends the search for this
                            // selection, so a later metric with the same label is never
                            // considered.
                            break;
                        }
                        // A duplicate metric name from another selection overwrites the earlier
                        // value in the map.
                        filterMap.put(name, value);
                        break;
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        // ResetMetricsRequest builds the JSON body from filterMap and the device id; "1" is passed
        // through to SessionRequest as its app-version argument.
        ResetMetricsRequest request = new ResetMetricsRequest(
                this,
                Request.Method.POST,
                "https://backend.example/app/things/resetMetrics",
                "1",
                activity.getAppPreferences().getString("user_session_id", ""),
                new ResetMetricsResponseListener(this, filterMap, metrics, dialog),
                new ResetMetricsErrorListener(this, dialog),
                filterMap
        );
        // Disabling the button blocks a second reset while this one is in flight;
        // ResetMetricsErrorListener enables it again.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
        dialog.getActionButton(DialogAction.POSITIVE).setText(R.string.dialog_service_resetting_hint);

        // This request is queued without a tag, so cancelAll(DashboardActivity.TAG) does not
        // cancel it.
        SmartROApp.getInstance().addToRequestQueue(request);
    }
}
