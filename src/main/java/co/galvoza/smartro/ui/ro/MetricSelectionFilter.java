/*
 * Multi-choice list callback that returns true for every selection change, so each change is
 * accepted without inspecting the chosen indices or texts.
 */
package co.galvoza.smartro.ui.ro;

import com.afollestad.materialdialogs.MaterialDialog;

class MetricSelectionFilter implements MaterialDialog.ListCallbackMultiChoice {
    final DashboardActivity activity;

    MetricSelectionFilter(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return true;
    }
}
