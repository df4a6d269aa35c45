/*
 * Routes the app's auth broadcasts by action to BTAuthActivity, which does all the handling; the
 * receiver itself keeps no state.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;

import com.midador.core.NoopReceiver;

class AuthActionReceiver extends NoopReceiver {

	final BTAuthActivity activity;
	AuthActionReceiver(final BTAuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// A null or empty action, or any action not matched below, is dropped without a call.
		if (action == null || action.length() == 0) {
		}
		else if (action.equals("com.midador.languagematcher.intent.action.CMDREQREG")) {
			activity.handleServiceResult(100, intent);
		}
		else if (action.equals("com.midador.languagematcher.intent.action.CMDREQLOGIN")) {
			activity.handleServiceResult(101, intent);
		}
		else if (action.equals("com.midador.languagematcher.intent.action.CMDREQRATELIST")) {
			activity.handleNrPageResult(intent);
		}
	}
}
