/*
 * Year-of-birth picker: the clicked position indexes yobValues, which must line up with the list's
 * rows. The value is shown in tv_yob and stored in userInfo before the dialog closes.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class YobPickListener implements AdapterView.OnItemClickListener {

	final BTAuthActivity activity;
	final String[] yobValues;

	YobPickListener(final BTAuthActivity activity, 
			final String[] yobValues) {
		this.activity = activity;
		this.yobValues = yobValues;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TextView tv = (TextView) activity.findViewById(R.id.tv_yob);

		tv.setText(yobValues[position]);
		activity.userInfo.yearOfBirth = yobValues[position];		
		activity.dialog.dismiss();
	}
}
