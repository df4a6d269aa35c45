/*
 * Opens BTRtcActivity for a tapped row, passing that position's adapter item id as rowid and 1 as
 * ltag.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class CallItemClickListener implements AdapterView.OnItemClickListener {
	final MainActivity activity;

	CallItemClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		// With an empty adapter a click starts nothing.
		if (activity.adapter.getCount() > 0) {
			Intent intent = new Intent(activity.getApplicationContext(), BTRtcActivity.class);
			intent.putExtra("rowid", activity.adapter.getItemId(pos));
			intent.putExtra("ltag", 1);
			activity.startActivity(intent);
		}
	}
}
