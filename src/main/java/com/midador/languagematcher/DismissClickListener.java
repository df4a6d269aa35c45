/*
 * Click handler that only dismisses the auth activity's current dialog, with no other effect.
 */
package com.midador.languagematcher;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
	
	final BTAuthActivity activity;
	DismissClickListener(final BTAuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
	}
	
}
