/*
 * On click, dismisses the current dialog first and then finishes the MainActivity that owns it.
 */
package com.midador.languagematcher;

import android.view.View;

class CloseActivityListener implements View.OnClickListener {
	final MainActivity activity;

	CloseActivityListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
		activity.finish();
	}
}
