/*
 * Forwards any click to the activity's attemptLogin, ignoring which view was clicked.
 */
package co.galvoza.smartro.ui.user;

import android.view.View;

class LoginClickListener implements View.OnClickListener {

    final LoginActivity activity;

    LoginClickListener(LoginActivity loginActivity) {

        this.activity = loginActivity;
    }

    @Override
    public void onClick(View v) {

        activity.attemptLogin();
    }
}
