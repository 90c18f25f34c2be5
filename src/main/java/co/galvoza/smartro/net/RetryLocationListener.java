package co.galvoza.smartro.net;

import b.a.a.c_2;
import b.a.a.l;

/**
 * Asks for the location permission again when the dialog button is pressed.
 */
class RetryLocationListener implements l.j {
    final LocationActivity activity;

    RetryLocationListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a (l dialog, c_2 which) {
        activity.requestLocationPermission();
    }
}
