package co.galvoza.smartro.ui.ro;

import android.content.DialogInterface;

/**
 * Listens for clicks on a service center dialog button and does nothing.
 */
class ServiceCenterDialogPositiveListener implements DialogInterface.OnClickListener {
    final ServiceCenterActivity.ContactInfoDialog dialogHandler;

    ServiceCenterDialogPositiveListener(ServiceCenterActivity.ContactInfoDialog handler) {
        dialogHandler = handler;
    }

    /**
     * The click does nothing here. Closing the dialog, if it happens, is left to the dialog
     * itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
