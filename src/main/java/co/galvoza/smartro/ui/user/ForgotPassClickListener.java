/*
 * Opens the reset-password screen from login with a left-slide animation.
 */
package co.galvoza.smartro.ui.user;

import android.content.Intent;
import android.view.View;

import co.galvoza.smartro.R;

class ForgotPassClickListener implements View.OnClickListener {

    final LoginActivity activity;

    ForgotPassClickListener(LoginActivity loginActivity) {

        this.activity = loginActivity;
    }

    @Override
    public void onClick(View v) {

        // Login is finished before the reset screen starts, so it is not left beneath it.
        activity.finish();
        Intent intent = new Intent(activity, ResetPassActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_slide_in_left,
                R.anim.anim_slide_out_left);
    }
}
