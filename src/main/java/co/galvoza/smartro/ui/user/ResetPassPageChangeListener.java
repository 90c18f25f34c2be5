/*
 * Receives scroll and selection events from the reset-password pager. All three callbacks have
 * empty bodies, so page changes trigger no work here.
 */
package co.galvoza.smartro.ui.user;

import android.support.v4.view.ViewPager;

class ResetPassPageChangeListener implements ViewPager.OnPageChangeListener {

    final ResetPassActivity activity;

    ResetPassPageChangeListener(ResetPassActivity resetPassActivity) {

        this.activity = resetPassActivity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }
}
