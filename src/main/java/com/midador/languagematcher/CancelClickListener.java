/*
 * Dismisses whatever dialog the owner's shared field holds at the moment of the click.
 */
package com.midador.languagematcher;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	
	final BaseActivity owner;
	CancelClickListener(BaseActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		owner.dialog.dismiss();
	}
}
