/*
 * Collects a postal address from a form and, once the server accepts it, appends it to the JSON
 * array of addresses kept in preferences under user_addr. A missing session sends the user to
 * LoginActivity before any view is built. validateFields checks the inputs in screen order and
 * copies the trimmed values into package-visible fields, and the response listener later reads
 * those same fields. validateFields must therefore run before the listener fires for the stored
 * entry to hold what was entered. showProgress and dismissProgress bracket the request, and both
 * listeners dismiss before doing anything else.
 */
package co.galvoza.smartro.ui.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import co.galvoza.smartro.R;
import co.galvoza.smartro.constants.StateList;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.ui.NavigationDrawerSetup;

import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity {

    private TextInputEditText houseNumberInput;
    private TextInputEditText areaInput;
    private TextInputEditText cityInput;
    private MaterialBetterSpinner stateSpinner;
    private TextInputEditText pinInput;
    private List<String> states;
    private ArrayAdapter stateAdapter;

    private ProgressDialog progressDialog;

    /**
     * Filled by validateFields and read by AddressResponseListener when it builds the stored
     * address object.
     */
    String houseNumber;
    String area;
    String city;
    String state;
    String pincode;

    static final String TAG = AddAddressActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        // Check for presence of session
        String userSession = getAppPreferences().getString("user_session_id", null);
        // The lookup defaults to null rather than "", so only a missing key triggers the redirect.
        if (userSession == null) {
            // Redirect to login if session not present
            Intent loginIntent = new Intent(this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the login
            // screen cannot return here. The return after finish stops the view setup below from
            // running.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            finish();
            return;
        }

        DrawerLayout drawerLayout = findViewById(R.id.DrawerLayout);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        NavigationView navigationView = findViewById(R.id.navigation_view);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.manage_addr_activity_title);

        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout, toolbar, navigationView);

        houseNumberInput = findViewById(R.id.addr_house_number);
        areaInput = findViewById(R.id.addr_area);
        cityInput = findViewById(R.id.addr_city);
        pinInput = findViewById(R.id.addr_pin);

        // The spinner offers the fixed StateList.STATES entries, and validateFields takes the
        // chosen state as the spinner's text.
        states = Arrays.asList(StateList.STATES);
        stateAdapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, states);
        stateSpinner = findViewById(R.id.addr_state);
        stateSpinner.setAdapter(stateAdapter);
        stateAdapter.notifyDataSetChanged();

        Button saveButton = findViewById(R.id.btn_save_address);
        saveButton.setOnClickListener(new AddAddressClickListener(AddAddressActivity.this));
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field means each dialog is
     * dismissed at most once.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * A new non-cancellable dialog is created on every call, so the user cannot dismiss it while a
     * save is pending.
     */
    final void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Handles a successful save. The server reply must be JSON with an "id", which is stored
     * alongside the validated field values.
     */
    class AddressResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            // Store user address
            dismissProgress();
            // A reply without a usable "id" shows a server-error toast and returns, so the screen
            // stays open and nothing is stored.
            try {
                JSONObject resp = new JSONObject(response);
                JSONObject newAddr = new JSONObject();
                newAddr.put("id", resp.getString("id"));
                newAddr.put("house_number", houseNumber);
                newAddr.put("area", area);
                newAddr.put("city", city);
                newAddr.put("state", state);
                newAddr.put("pincode", pincode);
                try {
                    // The existing list defaults to "[]" when none is stored, so the first address
                    // creates a one-element array.
                    JSONArray jsonArray = new JSONArray(preferences.getString("user_addr", "[]"));
                    jsonArray.put(newAddr);
                    preferences.edit().putString("user_addr", jsonArray.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(R.string.app_server_error, Toast.LENGTH_LONG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showToast(R.string.app_server_error, Toast.LENGTH_LONG);
                return;
            }
            // Leaving the screen is the last step, after the address has been written to
            // preferences.
            onBackPressed();
        }
    }

    /**
     * Handles a failed save: it builds a message from the failure type, shows it as a long toast,
     * and logs the error.
     */
    class AddressErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            dismissProgress();

            // The generic server error is the default. A NoConnectionError gives the no-internet
            // text, and a ServerError with a body shows that body decoded as UTF-8.
            CharSequence message = getText(R.string.app_server_error);
            if (error instanceof NoConnectionError) {
                message = getText(R.string.app_no_internet);
            } else if (error instanceof ServerError) {
                byte[] responseData = error.networkResponse.data;
                if (responseData != null) {
                    try {
                        message = new String(responseData, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            showToast(message.toString(), Toast.LENGTH_LONG);
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Checks the fields from top to bottom and stops at the first failure, which gets an error and
     * focus, so only one field is flagged at a time.
     */
    final boolean validateFields() {
        houseNumber = houseNumberInput.getText().toString().trim();
        if (houseNumber.isEmpty()) {
            houseNumberInput.setError(getText(R.string.add_addr_err_house_number));
            houseNumberInput.requestFocus();
            return false;
        }

        area = areaInput.getText().toString().trim();
        if (area.isEmpty()) {
            areaInput.setError(getText(R.string.add_addr_err_area));
            areaInput.requestFocus();
            return false;
        }

        city = cityInput.getText().toString().trim();
        if (city.isEmpty()) {
            cityInput.setError(getText(R.string.add_addr_err_city));
            cityInput.requestFocus();
            return false;
        }

        // The spinner text is not trimmed, since it can only hold a picked entry or be empty.
        state = stateSpinner.getText().toString();
        if (state.isEmpty()) {
            stateSpinner.setError(getText(R.string.add_addr_err_state));
            stateSpinner.requestFocus();
            return false;
        }

        pincode = pinInput.getText().toString().trim();
        // The pincode must be exactly six digits. "560001" passes, while "56001" (five characters)
        // and "56 001" (not all digits) both fail.
        if (pincode.length() != 6 || !TextUtils.isDigitsOnly(pincode)) {
            pinInput.setError(getText(R.string.add_addr_err_pin));
            pinInput.requestFocus();
            return false;
        }

        return true;
    }
}
