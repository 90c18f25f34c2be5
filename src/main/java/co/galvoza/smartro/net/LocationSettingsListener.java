package co.galvoza.smartro.net;

import android.content.Intent;

import b.a.a.c_2;
import b.a.a.l;

/**
 * Opens system location settings. On return onStart requests the permission again, which checks
 * location once more.
 */
class LocationSettingsListener implements l.j {
    final LocationActivity activity;

    LocationSettingsListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a (l dialog, c_2 which) {
        activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
