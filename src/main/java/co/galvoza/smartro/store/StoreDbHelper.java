/*
 * Manages the SQLite file behind the store, which holds a single devices table. getInstance keeps
 * one helper per process built on the application context, and getDatabase caches one writable
 * handle on top of it so all callers share the same connection. Any version change runs onUpgrade,
 * which drops and recreates the table, discarding every stored device rather than migrating rows.
 */
package co.galvoza.smartro.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StoreDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "store.db";
    private static final int DB_VERSION = 9;
    private static final String TAG = StoreDbHelper.class.getSimpleName();
    private static SQLiteDatabase database;
    private static StoreDbHelper instance;

    private StoreDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized StoreDbHelper getInstance(Context context) {
        // Using the application context keeps the process-wide singleton from holding a reference
        // to a short-lived Activity or Service context.
        if (instance == null)
            instance = new StoreDbHelper(context.getApplicationContext());
        return instance;
    }

    private void clearDatabase(SQLiteDatabase db) {
        Log.d(TAG, "Clearing database");
        db.execSQL("DROP TABLE IF EXISTS devices");
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null)
            database = getInstance(context).getWritableDatabase();
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "Creating tables");
        // udid is UNIQUE NOT NULL so DeviceDao can address one row by it; flags are INTEGER 0 or
        // 1, and both state columns are TEXT.
        db.execSQL("CREATE TABLE devices (" +
            "udid TEXT UNIQUE NOT NULL, " +
            "manufacturer_id TEXT NOT NULL, " +
            "ssid TEXT, " +
            "password TEXT, " +
            "name TEXT NOT NULL, " +
            "metrics_string TEXT NOT NULL, " +
            "firmware INTEGER, " +
            "fstack TEXT, " +
            "fproto TEXT, " +
            "invoice_url TEXT, " +
            "amc_start_dt TEXT, " +
            "amc_days INTEGER DEFAULT 365, " +
            "activation_ts TEXT, " +
            "owned INTEGER DEFAULT 0, " +
            "user_ssid TEXT, " +
            "user_password TEXT, " +
            "state_string TEXT, " +
            "state_ts_string TEXT, " +
            "sync INTEGER DEFAULT 0" +
        ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database");
        // The drop must come first, since CREATE TABLE without IF NOT EXISTS fails when the table
        // is still present.
        clearDatabase(db);
        onCreate(db);
    }
}
