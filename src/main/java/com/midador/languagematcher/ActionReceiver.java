/*
 * Routes two command-result broadcasts to the my-info screen, handing over the whole intent so the
 * activity reads the result extras itself.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;

import com.midador.core.NoopReceiver;

class ActionReceiver extends NoopReceiver {
	final BTMyInfoActivity activity;

	ActionReceiver(final BTMyInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches neither branch, since equals is called on the constant strings.
		final String action = intent.getAction();
		// Unregister and my-info results; other actions are ignored.
		if ("com.midador.languagematcher.intent.action.CMDREQUNREG".equals(action)) {
			activity.handleRemoveResult(intent);
		}
		else if ("com.midador.languagematcher.intent.action.CMDREQMYINFO".equals(action)) {
			activity.handleUpdateResult(intent);
		}
	}
}
