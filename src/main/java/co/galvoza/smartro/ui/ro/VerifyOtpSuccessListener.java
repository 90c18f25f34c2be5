/*
 * After any successful OTP verification response, closes the OTP dialog and opens the activity's
 * filter dialog; the response body is not examined.
 */
package co.galvoza.smartro.ui.ro;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Response;

class VerifyOtpSuccessListener implements Response.Listener<String> {
    final OtpInputCallback owner;
    final MaterialDialog dialog;

    VerifyOtpSuccessListener(OtpInputCallback owner, MaterialDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onResponse(String response) {
        dialog.dismiss();
        owner.activity.createFilterDialog().show();
    }
}
