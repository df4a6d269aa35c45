/*
 * On every click, asks the MainActivity for its main list through requestMainList.
 */
package com.midador.languagematcher;

import android.view.View;

class MainButtonListener implements View.OnClickListener {
	final MainActivity activity;

	MainButtonListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.requestMainList();
	}
}
