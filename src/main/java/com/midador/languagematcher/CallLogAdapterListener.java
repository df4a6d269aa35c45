/*
 * Selection callback for the call history screen: it scans the flags array the adapter reports and
 * shows or hides the activity's delete icon to match.
 */
package com.midador.languagematcher;

import android.view.View;

import com.midador.adapters.SelectionListener;

/**
 * Shows the delete icon while at least one history row is checked.
 */
class CallLogAdapterListener implements SelectionListener {
    final BTCallLogActivity activity;

    CallLogAdapterListener(BTCallLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelectionChanged(byte[] selections) {
        boolean any = false;
        for (int i = 0; i < selections.length; i++) {
            // Only the value 1 counts as checked, and an empty array leaves the icon hidden.
            if (selections[i] == 1) {
                any = true;
                break;
            }
        }
        activity.findViewById(R.id.iv_delete).setVisibility(any ? View.VISIBLE : View.GONE);
    }
}
