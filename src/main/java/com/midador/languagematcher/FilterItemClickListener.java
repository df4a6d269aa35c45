/*
 * Handles a pick in the filter language dialog. The dialog always closes, and only a row that
 * differs from the preselected one stores the picked language on the activity and updates it.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.AdapterView;

import com.midador.adapters.RadioAdapter;

class FilterItemClickListener implements AdapterView.OnItemClickListener {
    final BTFilterActivity activity;
    final int selectedIndex;
    /**
     * 0 selects the native language; any other value selects the target language.
     */
    final int kind;
    final RadioAdapter adapter;

    FilterItemClickListener(BTFilterActivity activity, int selectedIndex, int kind, RadioAdapter adapter) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.kind = kind;
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.dialog.dismiss();
        // Picking the row that is already selected changes nothing beyond closing the dialog.
        if (selectedIndex != position) {
            if (kind == 0) {
                activity.nativeLanguage = (String) adapter.getItem(position);
                activity.updateLanguage(kind, activity.nativeLanguage);
            } else {
                activity.targetLanguage = (String) adapter.getItem(position);
                activity.updateLanguage(kind, activity.targetLanguage);
            }
        }
    }
}
