/*
 * Forwards handler messages to a MainActivity held only through a weak reference, so pending
 * messages do not keep it alive; once it is collected, messages are dropped. The activity passed
 * in must be a MainActivity, since handleMessage casts to it.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class WeakActivityHandler extends Handler {
	private final WeakReference activityRef;

	public WeakActivityHandler(Activity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		MainActivity activity = (MainActivity)activityRef.get();
		if (activity != null) {
			activity.handleMessage(msg);
		}
	}
}
