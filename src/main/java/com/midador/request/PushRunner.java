package com.midador.request;

import com.midador.core.AppUtils;
import com.google.android.gcm.server.Sender;

/**
 * Runs a push on a worker thread and always broadcasts the result, even when the preconditions
 * fail.
 */
class PushRunner implements Runnable {
	final PushRequest owner;

	PushRunner(PushRequest owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.checkPreconditions()) {
			// Without the GCM sender key, resultCode is -201 and nothing
			// is sent.
			if (AppUtils.isNullOrEmpty(owner.settings.getSenderKey())) {
				owner.resultCode = -201;
			} else {
				owner.gcmSender = new Sender(owner.settings.getSenderKey());
				owner.sendPush();
			}
		}
        owner.sendResult();
	}
}
