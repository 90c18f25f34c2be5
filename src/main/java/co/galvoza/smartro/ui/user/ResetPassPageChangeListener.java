package co.galvoza.smartro.ui.user;

import a.b.g.i.D;

/**
 * All three callbacks are empty, so page changes cause no validation or view updates.
 */
class ResetPassPageChangeListener implements D.f {

    final ResetPassActivity activity;

    ResetPassPageChangeListener(ResetPassActivity resetPassActivity) {

        this.activity = resetPassActivity;
    }

    @Override
    public void a(int state) {

    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void b(int position) {

    }
}
