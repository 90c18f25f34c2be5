/*
 * On a successful device-removal response, deletes the device row by udid and removes the same
 * udid from the "user_devices" JSON cached in preferences. It then dismisses the progress dialog
 * and replaces the settings screen with a fresh scan screen. The activity is reached through two
 * owner links.
 */
package co.galvoza.smartro.ui.ro;

import android.content.Intent;
import android.util.Log;

import co.galvoza.smartro.store.device.DeviceDao;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class RemoveDeviceResponseListener implements Response.Listener<String> {

    final RemoveDeviceConfirmListener owner;

    RemoveDeviceResponseListener(RemoveDeviceConfirmListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(String response) {
        try {
            // The database delete runs first, so it still happens even if parsing the cached
            // device list below fails.
            DeviceDao.deleteByUdid(
                    this.owner.owner.activity.getDatabase(),
                    this.owner.owner.activity.deviceUdid
            );
            // With no cached value, "{}" is parsed, and removing an absent udid from it does
            // nothing.
            JSONObject cachedDevices = new JSONObject(this.owner.owner.activity.preferences.getString("user_devices", "{}"));
            cachedDevices.remove(this.owner.owner.activity.deviceUdid);
            this.owner.owner.activity.preferences.edit()
                    .putString("user_devices", cachedDevices.toString())
                    .apply();
            // A JSON failure skips this and everything after it, so the progress dialog stays open
            // and the screen does not change; the failure is only logged.
            this.owner.owner.activity.progressDialog.dismiss();
            Intent intent = new Intent(this.owner.owner.activity, ScanDevicesActivity.class);
            // CLEAR_TOP together with NEW_TASK clears activities above an existing scan screen, so
            // back navigation does not return to the removed device.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.owner.owner.activity.finish();
            this.owner.owner.activity.startActivity(intent);
        } catch (JSONException e) {
            Log.e(DeviceSettingsActivity.TAG, e.getMessage());
        }
    }
}
