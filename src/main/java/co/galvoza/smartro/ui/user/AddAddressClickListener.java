/*
 * Handles the add-address submit click. When the activity's validateFields passes, it posts the
 * house number, area, city, state and pincode with the stored session id to the addAddress
 * endpoint, then shows progress. A failed validation sends nothing, and the reply goes to
 * listeners owned by the activity.
 */
package co.galvoza.smartro.ui.user;

import android.view.View;

import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.AppHeaderRequest;
import co.galvoza.smartro.net.SessionRequest;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

class AddAddressClickListener implements View.OnClickListener {

    final AddAddressActivity activity;

    AddAddressClickListener(AddAddressActivity addAddressActivity) {

        this.activity = addAddressActivity;
    }

    @Override
    public void onClick(View v) {

        // validate fields
        if (activity.validateFields()) {

            // send API request
            AppHeaderRequest request = new SessionRequest(
                    Request.Method.POST,
                    "https://backend.example/app/user/addAddress",
                    activity.preferences.getString("user_session_id", ""),
                    activity.new AddressResponseListener(),
                    activity.new AddressErrorListener());
            // Values are the activity's fields, read only after validateFields has returned true;
            // each key names the form field the endpoint receives.
            Map<String, String> params = new HashMap<>();
            params.put("house_number", activity.houseNumber);
            params.put("area", activity.area);
            params.put("city", activity.city);
            params.put("state", activity.state);
            params.put("pincode", activity.pincode);
            request.setParams(params);
            // Progress is shown only after the request is queued with the activity's TAG. The
            // activity's AddressResponseListener and AddressErrorListener, created above as inner
            // instances, receive the outcome.
            SmartROApp.getInstance().addToRequestQueue(request, AddAddressActivity.TAG);
            activity.showProgress();
        }
    }
}
