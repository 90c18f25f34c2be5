package co.galvoza.smartro.ui.ro;

/**
 * No-op page change listener for the view pager on ScanDevicesActivity.
 */
class EmptyPageChangeListener implements a.b.g.i.D.f {
    /**
     * All three callbacks do nothing; the stored activity is never read by this class.
     */
    final ScanDevicesActivity activity;

    EmptyPageChangeListener(ScanDevicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void a(int position) {
    }

    @Override
    public void b(int state) {
    }
}
