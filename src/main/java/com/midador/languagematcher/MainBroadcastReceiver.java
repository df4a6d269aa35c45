/*
 * Routes broadcasts to the MainActivity by action: main-list results, adapter resets and logout
 * results each go to their own handler.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;

import com.midador.core.NoopReceiver;

class MainBroadcastReceiver extends NoopReceiver {
	final MainActivity activity;

	MainBroadcastReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Null or empty actions are ignored. Any other action, known or not, refreshes the service
		// notice first.
		if (action != null && action.length() != 0) {
			activity.updateServiceNotice();

			if (action.equals("com.midador.languagematcher.intent.action.CMDREQMAINLIST")) {
				activity.handleMainListResult(intent);
			} else if (action.equals("com.midador.languagematcher.intent.action.BRESETMAINADAPTER")) {
				activity.updateEmptyState();
			} else if (action.equals("com.midador.languagematcher.intent.action.CMDREQLOGOUT")) {
				activity.onLogoutResult(intent);
			}
		}
	}
}
