/*
 * Shows the addresses stored under user_addr as one card per entry and offers a button to add
 * more. The list is rebuilt in onStart from preferences, so entries saved elsewhere appear
 * whenever the screen becomes visible again. Entries that fail to parse are logged and skipped.
 */
package co.galvoza.smartro.ui.user;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.galvoza.smartro.R;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.ui.NavigationDrawerSetup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAddressesActivity extends BaseActivity {

    private LinearLayout addressList;

    private static final String TAG = ManageAddressesActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_addresses);

        DrawerLayout drawerLayout = findViewById(R.id.DrawerLayout);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        NavigationView navigationView = findViewById(R.id.navigation_view);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.manage_addr_activity_title);

        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout, toolbar, navigationView);

        Button addAddressButton = findViewById(R.id.btn_add_address);
        addAddressButton.setOnClickListener(new ManageAddressesClickListener(this));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Existing cards are cleared first so that repeated onStart calls do not duplicate the
        // list.
        addressList = findViewById(R.id.view_addr_layout);
        if (addressList.getChildCount() > 0) {
            addressList.removeAllViews();
        }
        // If the stored string cannot be parsed, the empty array is kept and no cards are shown.
        JSONArray addressArray = new JSONArray();
        try {
            addressArray = new JSONArray(preferences.getString("user_addr", "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse stored addresses");
            Log.e(TAG, e.toString());
        }
        for (int i = 0; i < addressArray.length(); i++) {
            try {
                JSONObject address = addressArray.getJSONObject(i);
                // Inflating into addressList attaches the new card as its last child.
                getLayoutInflater().inflate(R.layout.addresses_card_manage, addressList);
                // findViewById returns the first match. Each card's id is replaced below, so this
                // lookup reaches the newly inflated card rather than an earlier one, as long as no
                // address id equals R.id.address_card.
                CardView addressCard = addressList.findViewById(R.id.address_card);
                // getInt also accepts numeric strings such as the "id" stored by
                // AddAddressActivity; a non-numeric id throws and is logged below.
                addressCard.setId(address.getInt("id"));
                TextView houseNumberText = addressCard.findViewById(R.id.addresses_card_house_number);
                houseNumberText.setText(address.getString("house_number"));
                TextView areaText = addressCard.findViewById(R.id.addresses_card_area);
                areaText.setText(address.getString("area"));
                TextView cityText = addressCard.findViewById(R.id.addresses_card_city);
                cityText.setText(address.getString("city"));
                TextView stateText = addressCard.findViewById(R.id.addresses_card_state);
                stateText.setText(address.getString("state"));
                TextView pinText = addressCard.findViewById(R.id.addresses_card_pin);
                pinText.setText(address.getString("pincode"));
            } catch (JSONException e) {
                // A bad entry only logs, and the loop continues with the next address.
                Log.e(TAG, "Unable to parse stored addresses");
                Log.e(TAG, e.toString());
            }
        }
    }
}
