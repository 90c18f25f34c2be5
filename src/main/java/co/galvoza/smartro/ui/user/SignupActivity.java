/*
 * Drives sign-up over a two-page pager. Page 0 collects name, email, ten-digit phone and password,
 * and submitDetails validates them, requires a stored fcm_id and posts the phone to
 * requestSignupOtp. A status 0 reply shows the number in an edit bar and moves to page 1.
 * verifyOtp then posts the saved details, OTP and fcm_id to registerUser. A status 0 registration
 * stores the returned user details and session id and replaces the task with ScanDevicesActivity.
 */
package co.galvoza.smartro.ui.user;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import co.galvoza.smartro.R;
import co.galvoza.smartro.SmartROApp;
import co.galvoza.smartro.net.AppHeaderRequest;
import co.galvoza.smartro.net.BaseActivity;
import co.galvoza.smartro.ui.ro.ScanDevicesActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity implements
    View.OnClickListener {

    private static String TAG = SignupActivity.class.getSimpleName();

    private TextInputLayout nameLayout, emailLayout, phoneLayout, passwordLayout;
    private TextInputEditText nameInput, emailInput, mobileInput, passwordInput;
    private EditText otpInput;
    private ImageButton editMobileButton;
    private TextView editMobileText, resendOtpView;
    private Button requestSmsButton, verifyOtpButton;
    private ProgressBar progressBar;

    private ViewPager pager;
    private SignupPagerAdapter pagerAdapter;
    private RelativeLayout editMobileLayout;

    /**
     * Values captured by submitDetails. requestOtp, the OTP-success handler and verifyOtp read
     * these rather than the inputs, so they hold the text present at the last submit.
     */
    private String name, email, phone, password;

    /**
     * Focuses the view and keeps the soft keyboard up only if focus was taken. Every validator
     * calls this on failure.
     */
    private void focusView(View view) {

        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(
                    LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private static boolean isValidEmail(String email) {

        return !TextUtils.isEmpty(email) &&
                android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Exactly ten ASCII digits: 9876543210 passes, while 98765-43210 and 987654321 fail.
     */
    private static boolean isValidPhone(String phone) {

        return phone.matches("^[0-9]{10}$");
    }

    /**
     * Posts the saved phone field without validating or changing the UI. Callers show progress and
     * hide their own control first, and the listeners undo that. A resend therefore goes to the
     * number from the last submit, even if the input was edited since.
     */
    private void requestOtp() {

        AppHeaderRequest request = new AppHeaderRequest(
                Request.Method.POST,
                "https://backend.example/app/user/v1/requestSignupOtp",
                new RequestOtpResponseListener(),
                new RequestOtpErrorListener());
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        request.setParams(params);
        SmartROApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Hides the resend link and shows progress before re-requesting. Neither OTP listener makes
     * resendOtpView visible again.
     */
    private void resendOtp() {

        progressBar.setVisibility(View.VISIBLE);
        resendOtpView.setVisibility(View.INVISIBLE);
        requestOtp();
    }

    /**
     * Captures all four inputs, then checks name, email, phone and password in that order. The ||
     * chain stops at the first failure, so only that field shows an error and takes focus. Because
     * capture comes first, the saved fields hold the new text even when a check fails.
     */
    private void submitDetails() {

        name = nameInput.getText().toString().trim();
        email = emailInput.getText().toString().trim();
        phone = mobileInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();

        // validations
        if (!validateName() || !validateEmail() || !validatePhone() || !validatePassword()) {

            return;
        }

        // An empty or absent fcm_id stops the submit with the no-internet toast. Nothing is sent
        // and the request button stays shown.
        String fcmId = preferences.getString("fcm_id", "");

        if (fcmId.isEmpty()) {

            showToast(R.string.app_no_internet, Toast.LENGTH_SHORT);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        requestSmsButton.setVisibility(View.INVISIBLE);
        requestOtp();
    }

    private boolean validateEmail() {

        String email = emailInput.getText().toString().trim();

        if (email.isEmpty() || !isValidEmail(email)) {
            emailLayout.setError(getString(R.string.signup_err_email));
            focusView(emailInput);
            return false;
        } else {
            emailLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validateName() {

        if (nameInput.getText().toString().trim().isEmpty()) {
            nameLayout.setError(getString(R.string.signup_err_name));
            focusView(nameInput);
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Blank text and anything under six trimmed characters get separate messages: "12345" is too
     * short, while " 123456 " trims to six and passes.
     */
    private boolean validatePassword() {

        if (passwordInput.getText().toString().trim().isEmpty()) {

            passwordLayout.setError(getString(R.string.signup_err_no_password));
            focusView(passwordInput);
            return false;
        } else if (passwordInput.getText().toString().trim().length() < 6) {

            passwordLayout.setError(getString(R.string.signup_err_invalid_password));
            focusView(passwordInput);
            return false;
        } else {

            passwordLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePhone() {

        String phone = mobileInput.getText().toString().trim();

        if (phone.isEmpty() || !isValidPhone(phone)) {

            phoneLayout.setError(getString(R.string.signup_err_phone));
            focusView(mobileInput);
            return false;
        } else {

            phoneLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Requires only non-empty OTP text and reports a missing one as a toast, since this input has
     * no TextInputLayout. The request carries the fields saved at submit, and fcm_id falls back to
     * NA here instead of the empty default that submitDetails rejects.
     */
    private void verifyOtp() {

        String otp = otpInput.getText().toString().trim();

        if (otp.isEmpty()) {

            showToast(R.string.signup_err_no_otp, Toast.LENGTH_SHORT);
            return;
        }

        verifyOtpButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // API request
        AppHeaderRequest request = new AppHeaderRequest(
                Request.Method.POST,
                "https://backend.example/app/user/v1/registerUser",
                new SignupRegisterResponseListener(),
                new SignupOtpErrorListener());
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        params.put("otp", otp);
        params.put("fcm_id", preferences.getString("fcm_id", "NA"));
        request.setParams(params);
        SmartROApp.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right,
                R.anim.anim_slide_out_right);
    }

    /**
     * btn_request_sms submits the details. btn_edit_mobile returns to page 0, hides the edit bar
     * and shows the request button that submitDetails hid, so details can be changed and submitted
     * again. Other ids do nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_verify_otp:
                verifyOtp();
                break;

            case R.id.btn_request_sms:
                submitDetails();
                break;

            case R.id.btn_resend_otp:
                resendOtp();
                break;

            case R.id.btn_edit_mobile:
                pager.setCurrentItem(0);
                editMobileLayout.setVisibility(View.GONE);
                requestSmsButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // edit mobile layout
        editMobileText = findViewById(R.id.txt_edit_mobile);
        editMobileLayout = findViewById(R.id.layout_edit_mobile);
        // The edit bar starts hidden and appears only after an OTP request returns status 0.
        editMobileLayout.setVisibility(View.GONE);
        editMobileButton = findViewById(R.id.btn_edit_mobile);
        editMobileButton.setOnClickListener(this);

        nameLayout = findViewById(R.id.input_layout_name);
        emailLayout = findViewById(R.id.input_layout_email);
        phoneLayout = findViewById(R.id.input_layout_phone);
        passwordLayout = findViewById(R.id.input_layout_password);
        pager = findViewById(R.id.viewPagerVertical);
        nameInput = findViewById(R.id.inputName);
        emailInput = findViewById(R.id.inputEmail);
        mobileInput = findViewById(R.id.inputMobile);
        passwordInput = findViewById(R.id.inputPassword);
        otpInput = findViewById(R.id.inputOtp);
        // All four detail inputs revalidate on each change; the OTP input has no watcher.
        nameInput.addTextChangedListener(new SignupTextWatcher(nameInput));
        emailInput.addTextChangedListener(new SignupTextWatcher(emailInput));
        mobileInput.addTextChangedListener(new SignupTextWatcher(mobileInput));
        passwordInput.addTextChangedListener(new SignupTextWatcher(passwordInput));
        requestSmsButton = findViewById(R.id.btn_request_sms);
        verifyOtpButton = findViewById(R.id.btn_verify_otp);
        resendOtpView = findViewById(R.id.btn_resend_otp);
        requestSmsButton.setOnClickListener(this);
        verifyOtpButton.setOnClickListener(this);
        resendOtpView.setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        pagerAdapter = new SignupPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new SignupPageListener(this));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * NoConnectionErrors are logged as warnings and shown as no internet; all others are logged as
     * errors. Either way the verify button returns.
     */
    private class SignupOtpErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (error instanceof NoConnectionError) {

                Log.w(TAG, error.toString());
                showToast(R.string.app_no_internet, Toast.LENGTH_LONG);
            } else {

                Log.e(TAG, error.toString());
                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
            }

            progressBar.setVisibility(View.GONE);
            verifyOtpButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the registerUser reply. On status 0 the data object must carry name, email, phone
     * and session_id, and getString throws if any is missing. Because the editor is created only
     * after all four are read, that case saves nothing and ends in the catch. The stored values
     * come from the reply, not the inputs.
     */
    private class SignupRegisterResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {

            try {

                JSONObject responseJson = new JSONObject(response);
                int status = responseJson.getInt("status");

                if (status == 0) {  // response OK

                    JSONObject data = responseJson.getJSONObject("data");
                    String name = data.getString("name");
                    String email = data.getString("email");
                    String phone = data.getString("phone");
                    String sessionId = data.getString("session_id");

                    showToast(R.string.signup_success, Toast.LENGTH_SHORT);

                    // save user details to shared preferences
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("user_name", name);
                    editor.putString("user_email", email);
                    editor.putString("user_phone", phone);
                    editor.putString("user_session_id", sessionId);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();
                    finish();
                    Intent intent = new Intent(SignupActivity.this, ScanDevicesActivity.class);
                    // CLEAR_TASK with NEW_TASK empties the task, so back from ScanDevicesActivity
                    // does not return to this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                } else {    // response failed

                    // A failure reply without an error field throws and falls into the catch
                    // instead.
                    String errorMsg = responseJson.getString("error");
                    showToast(errorMsg, Toast.LENGTH_SHORT);
                    Log.e(TAG, errorMsg);
                    progressBar.setVisibility(View.GONE);
                    verifyOtpButton.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {

                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                Log.e(TAG, e.getMessage());
                progressBar.setVisibility(View.GONE);
                verifyOtpButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private class RequestOtpErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (error instanceof NoConnectionError) {

                showToast(R.string.app_no_internet, Toast.LENGTH_LONG);
            } else {

                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
            }

            // Logged for every error type, including NoConnectionError.
            Log.e(TAG, error.toString());
            requestSmsButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * On status 0 it shows the saved phone in the edit bar and switches to the OTP page, leaving
     * the request button hidden. Any other status or unreadable JSON brings the button back.
     * Progress is hidden in both the try and the catch branches.
     */
    private class RequestOtpResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {

            try {

                JSONObject responseJson = new JSONObject(response);
                int status = responseJson.getInt("status");

                if (status == 0) {  // response OK

                    editMobileText.setText(phone);
                    editMobileLayout.setVisibility(View.VISIBLE);
                    pager.setCurrentItem(1);
                    showToast(R.string.signup_otp_request_success, Toast.LENGTH_SHORT);
                } else {    // response failed

                    String errorMsg = responseJson.getString("error");
                    requestSmsButton.setVisibility(View.VISIBLE);
                    showToast(errorMsg, Toast.LENGTH_SHORT);
                }

                progressBar.setVisibility(View.GONE);
            } catch (JSONException e) {

                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                requestSmsButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Two fixed pages backed by views already in the layout, matched by identity in
     * isViewFromObject.
     */
    private class SignupPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int resourceId = 0;

            switch (position) {

                case 0:
                    resourceId = R.id.layout_sms;
                    break;

                case 1:
                    resourceId = R.id.layout_otp;
                    break;
            }

            return findViewById(resourceId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }
    }

    /**
     * Runs the validator for the watched view's id after every edit. Each failing check also
     * refocuses that field.
     */
    private class SignupTextWatcher implements TextWatcher {

        private View view;

        private SignupTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) {

            switch (view.getId()) {

                case R.id.inputName:
                    validateName();
                    break;

                case R.id.inputEmail:
                    validateEmail();
                    break;

                case R.id.inputPassword:
                    validatePassword();
                    break;

                case R.id.inputMobile:
                    validatePhone();
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
