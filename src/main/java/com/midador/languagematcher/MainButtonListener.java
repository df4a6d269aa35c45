package com.midador.languagematcher;

import android.view.View;

class MainButtonListener implements View.OnClickListener {
	final MainActivity activity;

	MainButtonListener(MainActivity arg) {
		activity = arg;
	}

	@Override
	public void onClick(View v) {
		// Each click issues a new main list request.
		activity.requestMainList();
	}
}
