/*
 * Dismisses the current dialog and opens BTMyInfoActivity for a result; request code 7 identifies
 * that result when it comes back to the MainActivity.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.view.View;

class OpenMyInfoListener implements View.OnClickListener {
	final MainActivity activity;

	OpenMyInfoListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();

		Intent intent = new Intent(activity.getApplicationContext(), BTMyInfoActivity.class);
		activity.startActivityForResult(intent, 7);
	}
}
