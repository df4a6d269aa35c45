/*
 * Dismisses the current dialog, then starts the BTAbout screen from the application context with
 * no extras.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.view.View;

class OpenAboutListener implements View.OnClickListener {
	final MainActivity activity;

	OpenAboutListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();

		Intent intent = new Intent(activity.getApplicationContext(), BTAbout.class);
		activity.startActivity(intent);
	}
}
