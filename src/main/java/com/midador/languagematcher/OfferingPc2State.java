package com.midador.languagematcher;

import android.os.Message;

/**
 * Offer phase run on top of ConnectedState, so its constructor side effects and watchdog apply.
 */
public class OfferingPc2State extends ConnectedState {

	public OfferingPc2State(BTRtcActivity activity) {
		super(activity);
		logTag = "SSOfferingPc2";
	}

	@Override
	public void start() {
		// With remoteReady already set, the offer is created now. Otherwise message 1015 is posted
		// and onReadyPc creates it later.
		if (activity.callSession.remoteReady) {
			activity.callSession.pc2.createOffer();
		} else {
			activity.sendMessage(1015);
		}
	}

	@Override
	protected void onMessage(Message message) {
		activity.sendMessageDelayed(1012, 100L);
	}

	@Override
	protected void flushQueue() {
		if (!awaitingReply) {
			lastBatch = drainQueue(false);
			if (lastBatch != null) {
				// Items go through pc1.sendText here. A failed send hangs up with 5.
				if (activity.callSession.pc1.sendText(lastBatch, true)) {
					awaitingReply = true;
				} else {
					awaitingReply = false;
					hangup(5);
				}
			}
		}
	}

	@Override
	public boolean requestHold(boolean reset) {
		if (super.requestHold(reset)) {
			// remoteReady is cleared only when the hold was actually started.
			activity.callSession.remoteReady = false;
			return true;
		}
		return false;
	}

	@Override
	protected void onReset() {
		activity.callSession.remoteReady = false;
		activity.callState = new ConnectedState(activity);
		activity.callState.start();
	}

	@Override
	protected void onReadyPc() {
		super.onReadyPc();
		activity.callSession.pc2.createOffer();
	}
}
