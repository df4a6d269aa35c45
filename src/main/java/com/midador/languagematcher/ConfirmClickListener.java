/*
 * OK handler for the confirm dialog: it dismisses the owner's current dialog, then runs the
 * callback unless it is null.
 */
package com.midador.languagematcher;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
	final BaseActivity owner;
	final ConfirmAction callback;
	
	ConfirmClickListener(BaseActivity owner, ConfirmAction callback) {
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		owner.dialog.dismiss();
		if (callback != null) {
			callback.onConfirm();
		}
	}
}
