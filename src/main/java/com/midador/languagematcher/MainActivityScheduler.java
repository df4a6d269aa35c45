/*
 * A Callback whose failure makes the MainActivity's uiHandler receive message 28 ten seconds
 * later.
 */
package com.midador.languagematcher;

import com.midador.core.Callback;

class MainActivityScheduler implements Callback {
	final MainActivity activity;

	MainActivityScheduler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFailed() {
		activity.uiHandler.sendEmptyMessageDelayed(28, 10000L);
	}
}
