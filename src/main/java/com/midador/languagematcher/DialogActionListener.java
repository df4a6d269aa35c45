/*
 * Dismisses the current dialog, then asks the MainActivity to log out through requestLogout.
 */
package com.midador.languagematcher;

import android.view.View;

class DialogActionListener implements View.OnClickListener {
	final MainActivity activity;

	DialogActionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();

		activity.requestLogout();
	}
}
