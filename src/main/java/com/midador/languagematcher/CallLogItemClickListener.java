/*
 * Item-click handler for the call history list that launches BTRtcActivity for the tapped row.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the call screen for the tapped session row (ltag 2).
 */
class CallLogItemClickListener implements AdapterView.OnItemClickListener {
    final BTCallLogActivity activity;

    CallLogItemClickListener(BTCallLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        // An empty adapter starts nothing.
        if (activity.adapter.getCount() > 0) {
            Intent intent = new Intent(activity.getApplicationContext(), BTRtcActivity.class);
            // Whatever getItemId returns for pos is sent as rowid, so that id has to be the row id
            // the call screen reads alongside ltag.
            intent.putExtra("rowid", activity.adapter.getItemId(pos));
            intent.putExtra("ltag", 2);
            activity.startActivity(intent);
        }
    }
}
