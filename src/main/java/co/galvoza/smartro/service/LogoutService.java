/*
 * Service that signs the user out in a single pass of onStartCommand. It drops the session and
 * profile keys from the app's preferences, empties the device table, then stops itself. All of
 * this runs on the main thread before the method returns.
 */
package co.galvoza.smartro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import co.galvoza.smartro.store.StoreDbHelper;
import co.galvoza.smartro.store.device.DeviceDao;

/**
 * Ends the session: removes the user's preferences and every stored device, then stops. The push
 * token (fcm_id) belongs to the phone and stays.
 */
public class LogoutService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSharedPreferences("iotfysmartro", Context.MODE_PRIVATE).edit()
                .remove("user_session_id")
                .remove("user_name")
                .remove("user_email")
                .remove("user_phone")
                .remove("user_addr")
                .remove("user_devices")
                .apply();

        DeviceDao.deleteAll(StoreDbHelper.getDatabase(getApplicationContext()));

        stopSelf(startId);
        // Not sticky: if the process dies, the system does not restart the service to repeat the
        // logout.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
