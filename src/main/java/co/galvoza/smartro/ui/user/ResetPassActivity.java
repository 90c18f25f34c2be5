/*
 * Runs the password reset on a two-page pager. Page 0 posts a ten-digit phone number to
 * forgotPass, and a status 0 reply moves to page 1. There the OTP and new password are posted to
 * resetPass along with the number saved at request time. Replies are JSON with an integer status,
 * 0 for success and otherwise an error string. The inner listeners restore the hidden buttons on
 * each failure path, and a successful reset finishes this screen and opens LoginActivity.
 */
package co.galvoza.smartro.ui.user;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassActivity extends BaseActivity implements
        View.OnClickListener {

    private static String TAG = ResetPassActivity.class.getSimpleName();

    private Button resetPasswordButton;
    private Button requestSmsButton;
    private ProgressBar progressBar;
    private TextView resendOtpView;

    private TextInputLayout phoneLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout otpLayout;
    private TextInputEditText phoneInput;
    private TextInputEditText passwordInput;
    private TextInputEditText otpInput;

    /**
     * Number the OTP was requested for. It is set only in requestOtp after validation and sent
     * with the reset, and stays null until a first valid request.
     */
    private String phoneNumber;
    private ViewPager pager;
    private ResetPassPagerAdapter pagerAdapter;

    /**
     * Moves focus to the view and keeps the soft keyboard up only if focus was granted. Every
     * validator calls this on failure, including runs from the text watchers, so a failed check
     * lands the cursor in that field.
     */
    private void focusView(View view) {

        if (view.requestFocus()) {
            this.getWindow().setSoftInputMode(
                    LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * True only for exactly ten ASCII digits: 9876543210 passes, while 98765 43210 and
     * +919876543210 fail. Callers trim first, so surrounding spaces do not count.
     */
    private static boolean isValidPhone(String phone) {

        return phone.matches("^[0-9]{10}$");
    }

    /**
     * Shows the progress bar in place of the request button and posts the number. On success the
     * button stays hidden, and only the error paths or showPhoneStep bring it back.
     */
    private void requestOtp() {

        if (!validatePhone()) { return; }

        // Captured after validation, so a rejected number keeps the one the OTP was sent to.
        phoneNumber = phoneInput.getText().toString().trim();

        progressBar.setVisibility(View.VISIBLE);
        requestSmsButton.setVisibility(View.INVISIBLE);

        // API request
        AppHeaderRequest request = new AppHeaderRequest(
                Request.Method.POST,
                "https://backend.example/app/user/v1/forgotPass",
                new RequestSmsResponseListener(),
                new RequestSmsErrorListener());
        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        request.setParams(params);
        SmartROApp.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns to the phone page for a resend and shows the request button that requestOtp hid. The
     * OTP and password inputs keep their text.
     */
    private void showPhoneStep() {

        requestSmsButton.setVisibility(View.VISIBLE);

        pager.setCurrentItem(0);
    }

    /**
     * Checks the password before the OTP, so when both are bad only the password error is shown
     * and focused. The trimmed password is what gets sent.
     */
    private void resetPassword() {

        String otp = otpInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        if (!validatePassword()) { return; }

        if (!validateOtp()) { return; }

        if (!otp.isEmpty()) {

            // API request
            AppHeaderRequest request = new AppHeaderRequest(
                    Request.Method.POST,
                    "https://backend.example/app/user/v1/resetPass",
                    new ResetPassSuccessListener(),
                    new ResetOtpErrorListener());
            Map<String, String> params = new HashMap<>();
            params.put("otp", otp);
            params.put("password", password);
            params.put("phone", phoneNumber);
            request.setParams(params);
            // Hiding the button while the request is in flight prevents a second submit. Both
            // reset listeners show it again on every failure path.
            resetPasswordButton.setVisibility(View.INVISIBLE);
            SmartROApp.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Only non-empty trimmed text is required; no length or digit check is made here.
     */
    private boolean validateOtp() {

        if (otpInput.getText().toString().trim().isEmpty()) {

            otpLayout.setError(getString(R.string.reset_pass_err_no_otp));
            focusView(otpInput);
            return false;
        } else {

            otpLayout.setErrorEnabled(false);
        }

        return true;
    }

    /**
     * Rejects empty text and anything under six characters after trimming: "abc12" gets the
     * invalid message, while "  abcdef " trims to six and passes. Passing clears the error state
     * rather than only its text.
     */
    private boolean validatePassword() {

        if (passwordInput.getText().toString().trim().isEmpty()) {

            passwordLayout.setError(getString(R.string.reset_pass_err_no_password));
            focusView(passwordInput);
            return false;
        } else if (passwordInput.getText().toString().trim().length() < 6) {

            passwordLayout.setError(getString(R.string.reset_pass_err_invalid_password));
            focusView(passwordInput);
            return false;
        } else {

            passwordLayout.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePhone() {

        String phone = phoneInput.getText().toString().trim();

        if (phone.isEmpty() || !isValidPhone(phone)) {

            phoneLayout.setError(getString(R.string.reset_pass_err_phone));
            focusView(phoneInput);
            return false;
        } else {

            phoneLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.anim.anim_slide_in_right,
                R.anim.anim_slide_out_right);
    }

    /**
     * Picks the action by view id; clicks from any other view fall through and do nothing.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_request_sms:
                requestOtp();
                break;

            case R.id.btn_reset_password:
                resetPassword();
                break;

            case R.id.btn_resend_otp:
                showPhoneStep();
                break;
        }
    }

    /**
     * Only the phone and password inputs get text watchers, so the OTP is checked only when reset
     * is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpass);

        phoneLayout = findViewById(R.id.input_layout_phone);
        passwordLayout = findViewById(R.id.input_layout_password);
        otpLayout = findViewById(R.id.input_layout_otp);
        pager = findViewById(R.id.viewPagerVertical);
        phoneInput = findViewById(R.id.inputMobile);
        passwordInput = findViewById(R.id.inputPassword);
        otpInput = findViewById(R.id.inputOtp);
        phoneInput.addTextChangedListener(new ResetPassTextWatcher(phoneInput));
        passwordInput.addTextChangedListener(new ResetPassTextWatcher(passwordInput));
        requestSmsButton = findViewById(R.id.btn_request_sms);
        resetPasswordButton = findViewById(R.id.btn_reset_password);
        resendOtpView = findViewById(R.id.btn_resend_otp);
        progressBar = findViewById(R.id.progressBar);
        requestSmsButton.setOnClickListener(this);
        resetPasswordButton.setOnClickListener(this);
        resendOtpView.setOnClickListener(this);
        pagerAdapter = new ResetPassPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ResetPassPageChangeListener(this));
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Restores the reset button on every error. A NoConnectionError gets the no-internet message;
     * any other is shown as a server error and logged.
     */
    private class ResetOtpErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (error instanceof NoConnectionError) {

                showToast(R.string.app_no_internet, Toast.LENGTH_LONG);
            } else {

                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                Log.e(TAG, error.toString());
            }

            resetPasswordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the resetPass reply. A body that is not JSON, a missing status, or a failure reply
     * without an error field all throw JSONException. Each of these ends in the catch, which shows
     * a generic server error and restores the button.
     */
    private class ResetPassSuccessListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {

            try {

                JSONObject responseJson = new JSONObject(response);
                int status = responseJson.getInt("status");

                if (status == 0) {   // response OK

                    showToast(R.string.reset_pass_success, Toast.LENGTH_LONG);
                    // This screen finishes first. CLEAR_TOP then clears any activities above a
                    // LoginActivity already in the task.
                    finish();
                    Intent intent = new Intent(ResetPassActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {    // response failed

                    String errorMsg = responseJson.getString("error");
                    showToast(errorMsg, Toast.LENGTH_LONG);
                    Log.e(TAG, errorMsg);
                    resetPasswordButton.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {

                Log.e(TAG, e.getMessage());
                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                resetPasswordButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A NoConnectionError gets the no-internet toast, and any other error gets the server-error
     * toast plus a log entry. In every case the request button returns and the progress bar goes
     * away.
     */
    private class RequestSmsErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (error instanceof NoConnectionError) {

                showToast(R.string.app_no_internet, Toast.LENGTH_LONG);
            } else {

                showToast(R.string.app_server_error, Toast.LENGTH_SHORT);
                Log.e(TAG, error.toString());
            }

            requestSmsButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * On status 0 it moves to the OTP page and leaves the request button hidden; any other status
     * or unreadable JSON brings the button back. Progress is hidden after the try/catch, so every
     * path clears it.
     */
    private class RequestSmsResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {

            try {

                JSONObject responseJson = new JSONObject(response);
                int status = responseJson.getInt("status");

                if (status == 0) {  // response OK

                    pager.setCurrentItem(1);
                    showToast(R.string.reset_pass_otp_request_success, Toast.LENGTH_SHORT);
                } else {    // response failed

                    String errorMsg = responseJson.getString("error");
                    showToast(errorMsg, Toast.LENGTH_LONG);
                    Log.e(TAG, errorMsg);
                    requestSmsButton.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {

                showToast(R.string.app_server_error, Toast.LENGTH_LONG);
                requestSmsButton.setVisibility(View.VISIBLE);
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Serves two fixed pages that are views already in the activity layout. instantiateItem looks
     * them up by id instead of inflating them. isViewFromObject compares identity, which works
     * because the returned object is that same view.
     */
    private class ResetPassPagerAdapter extends PagerAdapter {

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
     * Reruns the validator matching the watched view's id after every edit, so errors appear and
     * clear while typing.
     */
    private class ResetPassTextWatcher implements TextWatcher {

        private View view;

        private ResetPassTextWatcher(View view) {

            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable s) {

            switch (view.getId()) {

                case R.id.inputMobile:
                    validatePhone();
                    break;

                case R.id.inputPassword:
                    validatePassword();
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
