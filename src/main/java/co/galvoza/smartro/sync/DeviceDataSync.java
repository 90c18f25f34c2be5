/*
 * Background job that uploads the device states kept in the local table. sync schedules it through
 * the job library, and AppJobCreator maps TAG back to a new instance. onRunJob reads the pending
 * states and queues one Volley POST. The listeners then finish the work, so the order is: read the
 * rows, post them, then clear their marks.
 */
package co.galvoza.smartro.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.SessionRequest;
import co.galvoza.smartro.store.StoreDbHelper;
import co.galvoza.smartro.store.device.DeviceDao;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Sends the states read straight from a device (rows marked sync) to the backend once a network
 * is back. The states go as form parameters, udid to state JSON with its "timestamp"; each sent
 * row is marked unsynced when the backend accepts them. A failed post leaves the rows marked, so
 * the next sync sends them again.
 */
public class DeviceDataSync extends Job {

    public static final String TAG = "device_data_sync";

    /**
     * Schedules one run for when a network connection is available, replacing a pending one.
     */
    public static void sync() {
        // The window runs from 1 ms to one day, and the enforced CONNECTED requirement makes the
        // run wait for a network. setUpdateCurrent makes a repeat call replace the pending request
        // with this tag instead of adding a second one.
        new JobRequest.Builder(TAG)
                .setExecutionWindow(1L, TimeUnit.DAYS.toMillis(1))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        SQLiteDatabase db = StoreDbHelper.getDatabase(getContext());
        Map<String, String> states = DeviceDao.loadStates(db);

        // An empty table ends the run without sending any request.
        if (states.isEmpty())
            return Result.SUCCESS;

        // With no stored session the request still goes out, carrying an empty string.
        String session = getContext().getSharedPreferences("iotfysmartro", Context.MODE_PRIVATE)
                .getString("user_session_id", "");

        SessionRequest request = new SessionRequest(Request.Method.POST,
                "https://backend.example/app/things/syncStates", session,
                new SyncResponseListener(db, states.keySet()),
                new SyncErrorListener());
        request.setParams(states);
        // Volley sends the request later on its own threads, so the job reports success without
        // waiting for the reply.
        SmartROApp.getInstance().addToRequestQueue(request);

        return Result.SUCCESS;
    }

    private static class SyncResponseListener implements Response.Listener<String> {

        private final SQLiteDatabase db;
        private final Set<String> udids;

        SyncResponseListener(SQLiteDatabase db, Set<String> udids) {
            this.db = db;
            this.udids = udids;
        }

        /**
         * Any successful reply counts, whatever its body holds. Only the udids captured when the
         * request was built are marked, so rows added later stay pending.
         */
        @Override
        public void onResponse(String response) {
            for (String udid : udids)
                DeviceDao.markUnsynced(db, udid);
        }
    }

    private static class SyncErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Unable to sync device states: " + error);
        }
    }
}
