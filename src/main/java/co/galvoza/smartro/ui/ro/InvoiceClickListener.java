/*
 * Handles a tap on the invoice screen: when the activity reports no missing permissions it calls
 * d.a.a.b_2.a with the activity and 0, and otherwise it asks the activity to request the missing
 * ones.
 */
package co.galvoza.smartro.ui.ro;

import android.view.View;

class InvoiceClickListener implements View.OnClickListener {

    final InvoiceActivity activity;

    InvoiceClickListener(InvoiceActivity invoiceActivity) {
        activity = invoiceActivity;
    }

    @Override
    public void onClick(View v) {
        String[] missingPerms = activity.getMissingPermissions();

        if (missingPerms.length == 0) {
            d.a.a.b_2.a(activity, 0);
        } else {
            activity.requestMissingPermissions(missingPerms);
        }
    }
}
