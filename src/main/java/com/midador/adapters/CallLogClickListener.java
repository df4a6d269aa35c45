/*
 * Handles every call-log checkbox click. It reads the row position from the tag_position tag,
 * stores 1 or 0 in the adapter's selections to match the new checked state, then passes the whole
 * array to the SelectionListener.
 */
package com.midador.adapters;

import android.view.View;
import android.widget.CheckBox;

import com.midador.languagematcher.R;

class CallLogClickListener implements View.OnClickListener {
    final CallLogAdapter adapter;

    CallLogClickListener(CallLogAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        CheckBox cb = (CheckBox) v;
        String tag = (String) cb.getTag(R.id.tag_position);
        int index = Integer.valueOf(tag);

        if (cb.isChecked()) {
            adapter.selections[index] = 1;
        } else {
            adapter.selections[index] = 0;
        }

        adapter.selectionListener.onSelectionChanged(adapter.selections);

    }
}
