/*
 * Service centre screen for one device, whose id comes from the "deviceId" intent extra. Users
 * pick a complaint type from a fixed dropdown, add details and submit them as a session POST.
 * BookingResponseListener and BookingErrorListener restore the button and hide the progress bar.
 * The other button's click listener fetches contact details; InfoResponseListener shows them in
 * ContactInfoDialog, and both it and RequestErrorListener make that button visible again.
 */
package co.galvoza.smartro.ui.ro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.AppHeaderRequest;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.net.SessionRequest;
import co.galvoza.smartro.ui.NavigationDrawerSetup;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCenterActivity extends BaseActivity {
    /**
     * Used both as the log tag and as the fragment tag when ContactInfoDialog is shown.
     */
    private static String TAG = ServiceCenterActivity.class.getSimpleName();
    private MaterialBetterSpinner complaintNatureSpinner;
    private EditText complaintInput;
    private Button bookServiceButton;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Filled in onCreate from string resources; its order is the order of the dropdown items.
     */
    private ArrayList<String> complaintTypes = new ArrayList<>();
    /**
     * Left package-visible along with deviceId, unlike the other views, so other classes in the
     * package can read them.
     */
    Button showServiceButton;
    String deviceId;

    /**
     * The keyboard is forced visible only when the view actually accepts focus.
     */
    private void focusWithSoftInput(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Submits the complaint to the server after validating the complaint type.
     */
    final void submitComplaint() {
        // Read before validation; the validator trims its own copy, while the value sent keeps any
        // surrounding spaces.
        String complaintNature = complaintNatureSpinner.getText().toString();
        String complaintDetails = complaintInput.getText().toString().trim();
        // An empty complaint type stops here, before the progress bar or button state changes, so
        // no restore is needed.
        if (!validateComplaintType()) {
            return;
        }

        // The book button stays hidden until one of the booking listeners makes it visible again,
        // which blocks double submissions.
        this.progressBar.setVisibility(View.VISIBLE);
        this.bookServiceButton.setVisibility(View.GONE);

        // The session id falls back to an empty string when no "user_session_id" preference is
        // stored.
        AppHeaderRequest submitComplaintRequest = new SessionRequest(Request.Method.POST,
                "https://backend.example/app/things/v1/raiseServiceAlert", preferences.getString("user_session_id", ""),
                new BookingResponseListener(),
                new BookingErrorListener());
        // The details may be empty; only the complaint type is validated before sending.
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("udid", this.deviceId);
        paramMap.put("reason", complaintNature);
        paramMap.put("comments", complaintDetails);

        submitComplaintRequest.setParams(paramMap);
        SmartROApp.getInstance().addToRequestQueue(submitComplaintRequest);

    }

    /**
     * Returns false for an empty or spaces-only type, after setting an error on the spinner and
     * focusing it with the keyboard shown.
     */
    private boolean validateComplaintType() {
        String complaintNature = complaintNatureSpinner.getText().toString().trim();
        if (complaintNature.isEmpty()) {
            complaintNatureSpinner.setError(getText(R.string.cs_complaint_err_type));
            focusWithSoftInput(complaintNatureSpinner);
            return false;
        }
        return true;
    }

    /**
     * Both snackbar helpers attach to coordinatorLayout, so they only work once onCreate has found
     * it.
     */
    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    public void showSnackbarResource(int resource) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, resource, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // The slide-out animation is applied after the activity finishes so that it plays on the
        // way back.
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_center_connect);

        Intent intent = getIntent();
        // Null if the extra is missing; it is then put into the request parameters as it is.
        this.deviceId = intent.getStringExtra("deviceId");

        drawerLayout = findViewById(R.id.DrawerLayout);
        toolbar = findViewById(R.id.tool_bar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        navigationView = findViewById(R.id.navigation_view);

        setSupportActionBar(toolbar);

        // Must follow setSupportActionBar, or there is no action bar to set a title on.
        getSupportActionBar().setTitle(R.string.cs_activity_title);

        complaintInput = findViewById(R.id.inputComplaintDetails);
        progressBar = findViewById(R.id.complaintProgressBar);
        bookServiceButton = findViewById(R.id.btn_book_service);
        showServiceButton = findViewById(R.id.btn_show_service);
        // The watcher stores the view, but every one of its callbacks returns without acting.
        complaintInput.addTextChangedListener(new ComplaintTextWatcher(complaintInput));

        // All six types come from string resources, so the labels follow the app's locale.
        complaintTypes.add(getText(R.string.cs_complaint_installation).toString());
        complaintTypes.add(getText(R.string.cs_complaint_water_taste).toString());
        complaintTypes.add(getText(R.string.cs_complaint_water_leak).toString());
        complaintTypes.add(getText(R.string.cs_complaint_service_required).toString());
        complaintTypes.add(getText(R.string.cs_complaint_ro_start).toString());
        complaintTypes.add(getText(R.string.cs_complaint_ro_other).toString());

        ArrayAdapter complaintNatureAdapter = new ArrayAdapter(this,
                android.R.layout.simple_dropdown_item_1line, complaintTypes);
        complaintNatureSpinner = findViewById(R.id.natureComplaint);
        complaintNatureSpinner.setAdapter(complaintNatureAdapter);

        // The book button's listener is ServiceCenterRetryListener, built with this activity.
        bookServiceButton.setOnClickListener(new ServiceCenterRetryListener(this));
        showServiceButton.setOnClickListener(new ServiceInfoFetchListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so the drawer is set up again each time the
        // screen returns.
        NavigationDrawerSetup.setupNavigationDrawer(this, drawerLayout,
                toolbar, navigationView);
    }

    /**
     * Nested class used to track the entered complaint
     * when attached to EditText view.
     */
    private class ComplaintTextWatcher implements TextWatcher {

        private View view;

        private ComplaintTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.natureComplaint:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Status 0 opens ContactInfoDialog with the "number" and "email" fields; any other status
     * shows the server's "error" text.
     */
    class InfoResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseJson = new JSONObject(response);
                int statusCode = responseJson.getInt("status");
                if (statusCode == 0) {
                    JSONObject infoJson = responseJson.getJSONObject("data");
                    String serviceCenterNumber = infoJson.getString("number");
                    String serviceCenterEmail = infoJson.getString("email");
                    DialogFragment newFragment = new ContactInfoDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("number", serviceCenterNumber);
                    bundle.putString("email", serviceCenterEmail);
                    newFragment.setArguments(bundle);
                    // getFragmentManager() is the platform fragment manager, which matches
                    // ContactInfoDialog extending android.app.DialogFragment.
                    newFragment.show(getFragmentManager(), TAG);
                } else {
                    String errorMessage = responseJson.getString("error");
                    showSnackbar(errorMessage);
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                showSnackbarResource(R.string.app_server_error);
            }
            // Runs after both branches and after parse failures, so the button is shown again
            // whatever the response.
            showServiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each path shows the book button again and hides the progress bar, undoing what
     * submitComplaint set before sending.
     */
    private class BookingResponseListener implements Response.Listener<String> {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseJson = new JSONObject(response);
                int statusCode = responseJson.getInt("status");
                if (statusCode == 0) {
                    showSnackbarResource(R.string.cs_request_booked);
                    // Only the details are cleared after a successful booking; the chosen
                    // complaint type stays selected.
                    complaintInput.setText("");
                    bookServiceButton.setVisibility(View.VISIBLE);
                } else {
                    String error = responseJson.getString("error");
                    bookServiceButton.setVisibility(View.VISIBLE);
                    showSnackbar(error);
                }
                progressBar.setVisibility(View.GONE);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                showSnackbarResource(R.string.app_server_error);
                bookServiceButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Transport failures get a fixed English message here instead of a string resource.
     */
    private class BookingErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.e(TAG, volleyError.toString());
            bookServiceButton.setVisibility(View.VISIBLE);
            showSnackbar("Something went wrong ! Please try again");
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A missing connection shows the no-internet text; every other error, including timeouts,
     * shows the generic server error.
     */
    class RequestErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError instanceof NoConnectionError) {
                showSnackbarResource(R.string.app_no_internet);
            } else {
                showSnackbarResource(R.string.app_server_error);
            }
            showServiceButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Public and static, so the framework can recreate the fragment without an outer activity
     * instance.
     */
    public static class ContactInfoDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            Bundle args = getArguments();

            // Arguments come from InfoResponseListener; if this dialog is created without them,
            // args is null and these lookups throw.
            String contactNumber = args.getString("number");
            String contactEmail = args.getString("email");
            // Example: number "12345" and email "a@b" give "Number: 12345", a newline, then
            // "Email: a@b".
            String message = "Number: " + contactNumber + "\n" + "Email: " + contactEmail;

            builder.setTitle(R.string.cs_dialog_info_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.app_option_ok,
                            new ServiceCenterDialogPositiveListener(this))
                    .setNegativeButton(R.string.app_option_cancel,
                            new ServiceCenterDialogNegativeListener(this));
        // Create the AlertDialog object and return it
            return builder.create();
        }
    }

}
