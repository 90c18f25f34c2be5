/*
 * Reads and writes DeviceRecord rows in the devices table through a SQLiteDatabase passed in by
 * the caller; the class is static and keeps no state, and every row is addressed by udid. upsert
 * maps a whole record to columns and picks update or insert by first calling exists, while
 * upsertAll runs a batch of upserts in one transaction. The narrower update methods change only
 * their own columns and never insert, so an unknown udid affects zero rows. findByUdid rebuilds
 * one record, loadStates collects state JSON for rows flagged as synced, and markUnsynced clears
 * that flag.
 */
package co.galvoza.smartro.store.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.galvoza.smartro.model.DeviceRecord;

public class DeviceDao {

    private static final String TAG = DeviceDao.class.getSimpleName();

    /**
     * A null where clause removes every row while keeping the table and its schema.
     */
    public static void deleteAll(SQLiteDatabase db) {
        db.delete("devices", null, null);
    }

    /**
     * Columns not put into values are left as they are on update and take NULL or their default on
     * insert.
     */
    public static void upsert(SQLiteDatabase db, DeviceRecord device) {
        ContentValues values = new ContentValues();
        values.put("udid", device.getDeviceId());
        values.put("manufacturer_id", device.getManufacturerId());
        values.put("ssid", device.getSsid());
        values.put("password", device.getPassword());
        values.put("name", device.getName());
        values.put("metrics_string", device.getMetrics().toString());
        values.put("firmware", device.getFirmwareVersion());
        values.put("fstack", device.getFirmwareStack());
        values.put("fproto", device.getFirmwareProto());
        values.put("invoice_url", device.getInvoiceUrl());
        values.put("amc_start_dt", device.getAmcStartDate());
        values.put("amc_days", device.getAmcDays());
        values.put("activation_ts", device.getActivationTs());

        // Credentials are written only for owned records, so marking a device not owned sets owned
        // to 0 but keeps any stored user_ssid and user_password.
        if (device.isOwnedByUser()) {
            values.put("user_ssid", device.getUserSsid());
            values.put("user_password", device.getUserPassword());
            values.put("owned", 1);
        } else {
            values.put("owned", 0);
        }

        // A null state writes neither state column, so an update keeps the previously stored state
        // and timestamp.
        if (device.getLastState() != null) {
            values.put("state_string", device.getLastState().toString());
            values.put("state_ts_string", Long.toString(device.getLastStateTs()));
        }

        if (device.isSync())
            values.put("sync", 1);
        else
            values.put("sync", 0);

        // exists adds one query per record; inside upsertAll the check and the write share the
        // same transaction.
        if (exists(db, device.getDeviceId()))
            db.update("devices", values, "udid = ?", new String[]{device.getDeviceId()});
        else
            db.insert("devices", null, values);
    }

    public static void deleteByUdid(SQLiteDatabase db, String udid) {
        db.delete("devices", "udid = ?", new String[] {udid});
    }

    /**
     * Changes only invoice_url; if no row has this udid, nothing is written and no row is created.
     */
    public static void updateInvoiceUrl(SQLiteDatabase mydb, String udid, String invoiceUrl) {
        ContentValues cv = new ContentValues();
        cv.put("invoice_url", invoiceUrl);
        mydb.update("devices", cv, "udid = ?", new String[] {udid});
    }

    public static void updateUserCredentials(SQLiteDatabase mydb, String udid, String userSsid, String userPassword) {
        ContentValues cv = new ContentValues();
        cv.put("user_ssid", userSsid);
        cv.put("user_password", userPassword);
        mydb.update("devices", cv, "udid = ?", new String[] {udid});
    }

    /**
     * Marks the row owned and stores the user's credentials in one update.
     */
    public static void setOwnedWithState(SQLiteDatabase mydb, String udid, String userSsid, String userPassword, JSONObject state, long ts) {
        ContentValues cv = new ContentValues();
        cv.put("user_ssid", userSsid);
        cv.put("user_password", userPassword);
        // An empty JSONObject is treated like null, so the stored state and timestamp stay
        // unchanged; ts is written as decimal text, the format findByUdid reads back with
        // Long.valueOf.
        if (state != null && state.length() > 0) {
            cv.put("state_string", state.toString());
            cv.put("state_ts_string", Long.toString(ts));
        }
        cv.put("owned", 1);
        mydb.update("devices", cv, "udid = ?", new String[] {udid});
    }

    /**
     * If any upsert throws, endTransaction runs without setTransactionSuccessful and every write
     * in the batch is rolled back.
     */
    public static void upsertAll(SQLiteDatabase db, List<DeviceRecord> devices) {
        db.beginTransaction();
        try {
            for (DeviceRecord device :devices)
                upsert(db, device);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a map from udid to state JSON text for rows with sync = 1; rows whose state is NULL
     * or empty are left out, and an empty table gives an empty map.
     */
    public static Map<String, String> loadStates(SQLiteDatabase mydb) {
        Map<String, String> statesMap = new HashMap<>();
        Cursor cursor = mydb.query("devices", new String[]{"udid", "state_string", "state_ts_string"}, "sync = ?", new String[]{"1"}, null, null, null);
        while (cursor.moveToNext()) {
            if (!cursor.isNull(cursor.getColumnIndex("state_string"))) {
                String stateString = cursor.getString(cursor.getColumnIndex("state_string"));
                if (!stateString.isEmpty()) {
                    try {
                        JSONObject stateObj = new JSONObject(stateString);
                        Long stateTs = Long.valueOf(cursor.getString(cursor.getColumnIndex("state_ts_string")));
                        // Merges the stored timestamp into the state, replacing any existing
                        // timestamp key: state {"on":true} with state_ts_string "1700" becomes an
                        // object holding on=true and timestamp=1700.
                        stateObj.put("timestamp", stateTs);
                        statesMap.put(cursor.getString(cursor.getColumnIndex("udid")), stateObj.toString());
                    } catch (JSONException e) {
                        // A row whose state fails to parse is logged and skipped, and the loop
                        // continues with the next row.
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
        cursor.close();
        return statesMap;
    }

    /**
     * Refreshes metrics, AMC fields, activation time, sync and, when present, state, leaving
     * identity, credentials, firmware, invoice and owned untouched.
     */
    public static void updateMetrics(SQLiteDatabase db, DeviceRecord dr) {
        String udid = dr.getDeviceId();
        String whereArgs[] = new String[]{udid};
        ContentValues cv = new ContentValues();
        cv.put("metrics_string", dr.getMetrics().toString());
        cv.put("amc_start_dt", dr.getAmcStartDate());
        cv.put("amc_days", dr.getAmcDays());
        cv.put("activation_ts", dr.getActivationTs());

        if (dr.getLastState() != null) {
            cv.put("state_string", dr.getLastState().toString());
            // The long goes into a TEXT column, whose affinity stores it as decimal text, so
            // findByUdid parses it the same way as the string written by upsert.
            cv.put("state_ts_string", dr.getLastStateTs());
        }

        cv.put("sync", dr.isSync() ? 1 : 0);

        db.update("devices", cv, "udid = ?", whereArgs);
    }

    /**
     * Reads a single column only to count matching rows; since udid is UNIQUE the count is 0 or 1.
     */
    public static boolean exists(SQLiteDatabase db, String udid) {
        Cursor cursor = db.query("devices", new String[]{"name"}, "udid = ?", new String[]{udid}, null, null, null);

        try {
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns null when no row matches; otherwise the loop runs once because udid is UNIQUE.
     * Throws JSONException if metrics_string or a non-empty state_string is not valid JSON.
     */
    public static DeviceRecord findByUdid(SQLiteDatabase db, String udid) throws JSONException {
        DeviceRecord device = null;
        Cursor cursor = db.query("devices", null, "udid = ?", new String[]{udid}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                device = new DeviceRecord();
                device.setDeviceId(udid);
                device.setManufacturerId(cursor.getString(cursor.getColumnIndex("manufacturer_id")));
                device.setSsid(cursor.getString(cursor.getColumnIndex("ssid")));
                device.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                device.setName(cursor.getString(cursor.getColumnIndex("name")));
                device.setMetrics(new JSONArray(cursor.getString(cursor.getColumnIndex("metrics_string"))));
                device.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("firmware")));
                device.setFirmwareStack(cursor.getString(cursor.getColumnIndex("fstack")));
                device.setFirmwareProto(cursor.getString(cursor.getColumnIndex("fproto")));
                device.setInvoiceUrl(cursor.getString(cursor.getColumnIndex("invoice_url")));
                device.setAmcStartDate(cursor.getString(cursor.getColumnIndex("amc_start_dt")));
                device.setAmcDays(cursor.getInt(cursor.getColumnIndex("amc_days")));
                device.setActivationTs(cursor.getString(cursor.getColumnIndex("activation_ts")));

                // Only the value 1 counts as owned; 0 or any other stored value reads as false.
                device.setOwnedByUser(cursor.getInt(cursor.getColumnIndex("owned")) == 1);

                if (!cursor.isNull(cursor.getColumnIndex("user_ssid"))) {
                    device.setUserSsid(cursor.getString(cursor.getColumnIndex("user_ssid")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("user_password"))) {
                    device.setUserPassword(cursor.getString(cursor.getColumnIndex("user_password")));
                }

                if (!cursor.isNull(cursor.getColumnIndex("state_string"))) {
                    String stateString = cursor.getString(cursor.getColumnIndex("state_string"));
                    // An empty state string counts as no state, leaving lastState null and
                    // lastStateTs at 0.
                    if (!stateString.isEmpty()) {
                        device.setLastState(new JSONObject(stateString));
                        device.setLastStateTs(Long.valueOf(cursor.getString(cursor.getColumnIndex("state_ts_string"))));
                    }
                }

                device.setSync(cursor.getInt(cursor.getColumnIndex("sync")) == 1);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return device;
    }

    /**
     * After this the row drops out of loadStates until a write with isSync() true sets the flag
     * back to 1.
     */
    public static void markUnsynced(SQLiteDatabase db, String udid) {
        ContentValues cv = new ContentValues();
        cv.put("sync", 0);
        db.update("devices", cv, "udid = ?", new String[]{udid});
    }
}
