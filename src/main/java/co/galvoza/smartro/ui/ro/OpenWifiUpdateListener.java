/*
 * Click listener on the device settings screen that opens the Wi-Fi update selection activity. It
 * passes the settings activity's deviceUdid under the "udid" extra and does not finish the current
 * activity.
 */
package co.galvoza.smartro.ui.ro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import co.galvoza.smartro.ui.wifi.UpdateWifiSelectActivity;

class OpenWifiUpdateListener implements View.OnClickListener {
    final DeviceSettingsActivity activity;

    OpenWifiUpdateListener(DeviceSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this.activity, UpdateWifiSelectActivity.class);
        Bundle args = new Bundle();
        args.putString("udid", this.activity.deviceUdid);
        intent.putExtras(args);
        this.activity.startActivity(intent);
    }
}
