/*
 * Finishes the MainActivity whenever a dialog is cancelled, for example by the back key; the
 * dialog argument is not read.
 */
package com.midador.languagematcher;

import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	final MainActivity activity;

	FinishOnCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
