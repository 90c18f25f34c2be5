/*
 * On click, queues a GET request for service info with the activity's deviceId as the udid query
 * value; the activity's own inner listeners handle the reply and any error.
 */
package co.galvoza.smartro.ui.ro;

import android.view.View;

import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.AppHeaderRequest;

import com.android.volley.Request;

/**
 * Fetches the service info of the device on click and hides the button.
 */
class ServiceInfoFetchListener implements View.OnClickListener {
    final ServiceCenterActivity activity;

    ServiceInfoFetchListener(ServiceCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AppHeaderRequest request = new AppHeaderRequest(Request.Method.GET, "https://backend.example/app/things/v1/getServiceInfo?udid=" + activity.deviceId, activity.new InfoResponseListener(), activity.new RequestErrorListener());
        SmartROApp.getInstance().addToRequestQueue(request);
        // The button is hidden as soon as the request is queued, before any reply or error
        // arrives.
        activity.showServiceButton.setVisibility(View.GONE);
    }
}
