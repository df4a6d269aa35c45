/*
 * Dismisses the MainActivity's current dialog on click and does nothing else; activity.dialog must
 * not be null.
 */
package com.midador.languagematcher;

import android.view.View;

class DismissDialogListener implements View.OnClickListener {
	final MainActivity activity;

	DismissDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
	}
}
