/*
 * Handles every checkbox click in LanguageCheckAdapter; by the time onClick runs the CheckBox has
 * already toggled, so isChecked is the new state. A new tick is refused once checkedCount is 5 by
 * unticking the box and showing a toast. Otherwise checked and checkedCount follow the new state.
 */
package com.midador.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.midador.languagematcher.R;

class LanguageCheckClickListener implements View.OnClickListener {
    final LanguageCheckAdapter adapter;

    LanguageCheckClickListener(LanguageCheckAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        String tag = (String) cb.getTag(R.id.tag_position);
        int index = Integer.valueOf(tag);
        if (cb.isChecked()) {
            if (adapter.checkedCount >= 5) {
                cb.setChecked(false);
                Toast.makeText(v.getContext(), R.string.cant_more_than_5, Toast.LENGTH_SHORT).show();
            } else {
                adapter.checked[index] = 1;
                adapter.checkedCount++;
            }
        } else {
            adapter.checked[index] = 0;
            adapter.checkedCount--;
        }
    }
}
