package co.galvoza.smartro.ui.user;

import a.b.g.i.D;

/**
 * Holds the signup activity, but every page callback below is empty, so page changes trigger no
 * signup logic.
 */
class SignupPageListener implements D.f {
    final SignupActivity activity;

    SignupPageListener(SignupActivity signupActivity) {
        activity = signupActivity;
    }

    @Override
    public void a(int position) {

    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void b(int position) {

    }
}
