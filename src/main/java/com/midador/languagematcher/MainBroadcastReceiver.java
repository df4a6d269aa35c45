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
		String cmdText = intent.getAction();
		// Null or empty actions are ignored. Any other action refreshes the service notice first,
		// even one that matches no branch below.
		if (cmdText != null && cmdText.length() != 0) {
			activity.updateServiceNotice();

			if (cmdText.equals("com.midador.languagematcher.intent.action.CMDREQMAINLIST")) {
				activity.handleMainListResult(intent);
			} else if (cmdText.equals("com.midador.languagematcher.intent.action.BRESETMAINADAPTER")) {
				activity.updateEmptyState();
			} else if (cmdText.equals("com.midador.languagematcher.intent.action.CMDREQLOGOUT")) {
				activity.onLogoutResult(intent);
			}
		}
	}
}
