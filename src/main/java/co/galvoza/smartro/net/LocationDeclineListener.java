package co.galvoza.smartro.net;

import b.a.a.c_2;
import b.a.a.l;

/**
 * Declining shows the location-sharing dialog again.
 */
class LocationDeclineListener implements l.j {
    final LocationActivity activity;

    LocationDeclineListener(LocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a (l dialog, c_2 which) {
        activity.showLocationSharingDialog();
    }
}
