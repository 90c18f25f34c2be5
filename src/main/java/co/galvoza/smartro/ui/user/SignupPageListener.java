/*
 * Holds the signup activity it was built with and listens for ViewPager page changes; all three
 * callbacks have empty bodies, so paging triggers no action.
 */
package co.galvoza.smartro.ui.user;

import android.support.v4.view.ViewPager;

class SignupPageListener implements ViewPager.OnPageChangeListener {
    final SignupActivity activity;

    SignupPageListener(SignupActivity signupActivity) {
        activity = signupActivity;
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
