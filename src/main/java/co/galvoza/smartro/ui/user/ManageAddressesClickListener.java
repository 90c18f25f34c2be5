/*
 * Opens AddAddressActivity on click. The manage-addresses screen is not finished, so it stays
 * beneath the new screen.
 */
package co.galvoza.smartro.ui.user;

import android.content.Intent;
import android.view.View;

class ManageAddressesClickListener implements View.OnClickListener {

    final ManageAddressesActivity activity;

    ManageAddressesClickListener(ManageAddressesActivity manageAddressesActivity) {

        this.activity = manageAddressesActivity;
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(activity, AddAddressActivity.class);
        activity.startActivity(intent);
    }
}
