/*
 * Closes the MainActivity's current dialog on click; activity.dialog must be set before the click
 * arrives.
 */
package com.midador.languagematcher;

import android.view.View;

class CancelDialogListener implements View.OnClickListener {
	final MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
	}
}
