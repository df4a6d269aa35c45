package com.midador.languagematcher;

import android.view.View;
import android.widget.AdapterView;

import com.midador.adapters.RadioAdapter;

/**
 * Kind 0 updates the native language; any other kind updates the target language.
 */
class FilterItemClickListener implements AdapterView.OnItemClickListener {
    final BTFilterActivity activity;
    final int selectedIndex;
    final int kind;
    final RadioAdapter adapter;

    FilterItemClickListener(BTFilterActivity cfa, int i, int j, RadioAdapter radioadapter) {
        activity = cfa;
        selectedIndex = i;
        kind = j;
        adapter = radioadapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.dialog.dismiss();
        // Picking the row that is already selected only closes the dialog.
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
