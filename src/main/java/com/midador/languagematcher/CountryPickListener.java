/*
 * Item-click handler for the country dialog: it closes the dialog and, when a row other than the
 * preselected one is chosen, stores that country code in userInfo and shows its display name.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.midador.adapters.RadioAdapter;
import com.midador.locale.CountryUtils;

class CountryPickListener implements AdapterView.OnItemClickListener {

	final BTAuthActivity activity;
	final int position;
	final RadioAdapter adapter;

	CountryPickListener(final BTAuthActivity activity, final int position, 
			final RadioAdapter adapter) {
		this.activity = activity;
		this.position = position;
		this.adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		activity.dialog.dismiss();
		// Tapping the row that is already selected only closes the dialog.
		if (this.position != position) {
			activity.userInfo.country = (String) adapter.getItem(position);
        	TextView tv = (TextView) activity.findViewById(R.id.tv_country);
			tv.setText(CountryUtils.getCountryName(activity.getApplicationContext(), activity.userInfo.country));
		}
	}
}
