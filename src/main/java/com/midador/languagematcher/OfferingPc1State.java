/*
 * Creates the pc1 offer as the call initiator and sends the queued signalling to the remote side.
 * start posts 1015, asks pc1 for an offer and extends the timer. flushQueue sends one drained
 * batch at a time, over sendSignal on bearer 1 or sendData otherwise, and sends no more until a
 * 113 or 114 reply clears awaitingReply. A zero rc schedules 1012 after 100 ms, and onReset moves
 * on to ConnectedState.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Toast;
import com.midador.core.AppUtils;
import com.midador.status.ConnectingStatusText;

public class OfferingPc1State extends PcState {

	public OfferingPc1State(BTRtcActivity activity) {
		super(activity);
		logTag = "SSOfferingPc1";
	}

	@Override
	public void start() {
		activity.sendMessage(1015);
		activity.callSession.pc1.createOffer();
		extendTimer();

		activity.statusProgress.setVisibility(View.VISIBLE);
		activity.statusText.setText(R.string.connecting);
	}

	@Override
	protected void onHangup(int reason) {
		String endReason = ConnectingStatusText.getConnectingStatus(activity.getApplicationContext(), activity.statusText, activity.reasonText, reason);

		if (!activity.hasWindowFocus) {
			activity.showNotification(endReason, true);
			Toast.makeText(activity, activity.getString(R.string.app_name) + " : " + endReason, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onMessage(Message message) {
	}

	@Override
	protected void onKeepAlive(boolean requested) {
	}

	@Override
	public boolean handleCommand(int command, Intent intent) {
		if (super.handleCommand(command, intent)) {
			return true;
		}
		switch (command) {
			case 113:
			case 114: {
				// Either reply clears awaitingReply so flushQueue can send the next item. Only 113
				// errors are offered to handleError first; 114 errors are always toasted.
				awaitingReply = false;
				int rc = intent.getIntExtra("rc", -1);
				if (rc == 0) {
					activity.sendMessageDelayed(1012, 100L);
				} else {
					if (command != 113 || !activity.handleError(rc, intent.getStringExtra("sys_arg"))) {
						AppUtils.showToast(activity.getApplicationContext(), rc);
					}
					hangup(5);
				}
				return true;
			}
			default: {
				return false;
			}
		}
	}

	@Override
	protected void onEnter() {
		activity.showNotification(activity.getString(R.string.connecting), false);
	}

	@Override
	protected void onDisconnect(int reason) {
	}

	@Override
	protected void flushQueue() {
		// The queue is held until onReadyPc marks the remote side ready.
		if (activity.callSession.remoteReady) {
			if (!awaitingReply) {
				lastBatch = drainQueue(false);
				if (lastBatch != null) {
					boolean sent;
					if (activity.callSession.bearer == 1) {
						sent = sendSignal("signal", lastBatch);
					} else {
						sent = sendData("signal", lastBatch);
					}

					// A failed send clears awaitingReply and ends the call with reason 2.
					if (sent) {
						awaitingReply = true;
					} else {
						awaitingReply = false;
						hangup(2);
					}
				}
			}
		}
	}

	@Override
	protected void onReset() {
		// Clears remoteReady before switching so that the next state starts with the remote side
		// not yet ready.
		activity.callSession.remoteReady = false;
		activity.callState = new ConnectedState(activity);
		activity.callState.start();
	}

	@Override
	protected void onHold() {
	}

	@Override
	protected void onUnhold() {
	}

	@Override
	protected void onReadyPc() {
		// Marks the remote side ready and posts 1012 at once.
		activity.callSession.remoteReady = true;
		activity.sendMessage(1012);
	}
}
