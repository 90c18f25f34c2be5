package co.galvoza.smartro.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import co.galvoza.smartro.store.StoreDbHelper;

/**
 * Base for the app's activities. The preferences and database handle are set in onCreate, so both
 * getters return null until super.onCreate has run.
 */
abstract public class BaseActivity extends AppCompatActivity {

    private SQLiteDatabase database;

    protected  Toast toast;
    public     SharedPreferences preferences;

    /**
     * Show toast message
     * @param stringId  string resource id
     * @param duration  duration of toast message
     */
    public void showToast (int stringId, int duration) {
        // Only the latest toast is kept in the field; each call replaces the reference.
        toast = Toast.makeText (getApplicationContext(), stringId, duration);
        toast.show();
    }
    /**
     * Show toast message
     * @param string    content of toast message
     * @param duration  duration of toast message
     */
    public void showToast (String string, int duration) {
        toast = Toast.makeText (getApplicationContext(), string, duration);
        toast.show();
    }

    /**
     * Get application preferences
     * @return current application shared preferences
     */
    public SharedPreferences getAppPreferences() {
        return preferences;
    }
    /**
     * Get app database object
     * @return db instance
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // Every activity opens the same private preferences file, so they all share one store.
        preferences = getSharedPreferences("iotfysmartro", Context.MODE_PRIVATE);
        database = StoreDbHelper.getDatabase(getApplicationContext());
    }
}
