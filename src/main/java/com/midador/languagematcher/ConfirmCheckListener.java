/*
 * Closes the dialog and calls store.disableReminder only when the given checkbox is ticked at
 * click time; an unticked box changes nothing.
 */
package com.midador.languagematcher;

import android.view.View;
import android.widget.CheckBox;

class ConfirmCheckListener implements View.OnClickListener {
	final CheckBox box;
	final MainActivity activity;

	ConfirmCheckListener(MainActivity activity, CheckBox box) {
		this.activity = activity;
		this.box = box;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();

		if (box.isChecked()) {
			activity.store.disableReminder();
		}
	}
}
