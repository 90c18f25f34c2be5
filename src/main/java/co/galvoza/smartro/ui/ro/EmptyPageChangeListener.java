/*
 * Implements ViewPager.OnPageChangeListener with all three callbacks empty, so page scrolls and
 * selections trigger nothing. It keeps the ScanDevicesActivity it is given at construction.
 */
package co.galvoza.smartro.ui.ro;

import android.support.v4.view.ViewPager;

/**
 * No-op page change listener for the view pager on ScanDevicesActivity.
 */
class EmptyPageChangeListener implements ViewPager.OnPageChangeListener {
    final ScanDevicesActivity activity;

    EmptyPageChangeListener(ScanDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
