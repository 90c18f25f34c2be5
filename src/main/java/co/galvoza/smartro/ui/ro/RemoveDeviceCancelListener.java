package co.galvoza.smartro.ui.ro;

/**
 * Cancelling removal sends no request and changes no state.
 */
class RemoveDeviceCancelListener implements b.a.a.l.j {
    final RemoveDeviceClickListener owner;

    RemoveDeviceCancelListener(RemoveDeviceClickListener clickListener) {
        owner = clickListener;
    }

    @Override
    public void a(b.a.a.l dialog, b.a.a.c_2 dialogAction) {
    }
}
