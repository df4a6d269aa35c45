/*
 * Drives the answering side's first peer-connection step: start sends a ready_pc request, and no
 * queued signal goes out until a 113 or 114 reply arrives with rc 0. Outgoing requests go by
 * sendSignal when callSession.bearer is 1 and by sendData for any other bearer. flushQueue keeps
 * at most one batch in flight by checking both awaitingReply and answered. onReset hands the call
 * to a fresh ConnectedState.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.midador.core.AppUtils;
import com.midador.status.ConnectingStatusText;

public class AnsweringPc1State extends PcState {
	/**
	 * Set only by a reply with rc 0 and never cleared here; until then flushQueue holds every
	 * queued signal back.
	 */
	private boolean answered = false;

	public AnsweringPc1State(BTRtcActivity activity) {
		super(activity);

		logTag = "SSPAnsweringPc1";
	}

	@Override
	protected void onDisconnect(int reason) {
		// do nothing here
	}

	@Override
	public void start() {
		String query = "[{\"type\":\"ready_pc\",\"ses_handle\":\"" + activity.callSession.sessionHandle + "\"}]";
		boolean r = false;
		if (activity.callSession.bearer == 1) {
			r = sendSignal("ready_pc", query);
		} else {
			r = sendData("ready_pc", query);
		}

		if (r) {
			awaitingReply = true;
		} else {
			awaitingReply = false;
			// A send that cannot go out ends the call with reason 2, and the timer below is still
			// extended.
			hangup(2);
		}

		extendTimer();
	}

	@Override
	protected void onHangup(int reason) {
		String status = ConnectingStatusText.getConnectingStatus(activity.getApplicationContext(), activity.statusText, activity.reasonText, reason);

		if (!activity.hasWindowFocus) {
			activity.showNotification(status, true);

			Toast.makeText(activity, activity.getString(R.string.app_name) + " : " + status, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void flushQueue() {
		if (!awaitingReply && answered) {
			lastBatch = drainQueue(false);
			if (lastBatch != null) {
				boolean r = false;
				if (activity.callSession.bearer == 1) {
					r = sendSignal("signal", lastBatch);
				} else {
					r = sendData("signal", lastBatch);
				}

				if (r) {
					awaitingReply = true;
				} else {
					awaitingReply = false;
					hangup(2);
				}
			}
		}
	}

	@Override
	protected void onHold() {
		// do nothing here
	}

	@Override
	protected void onUnhold() {
		// do nothing here
	}

	@Override
	public boolean handleCommand(int command, Intent intent) {
		boolean r = super.handleCommand(command, intent);
		if (!r) {
			r = true;
			switch (command) {
			case 113:
			case 114:
				// 113 and 114 both clear the pending reply. Only a 113 failure is offered to
				// handleError first.
				awaitingReply = false;
				// A reply without an rc extra reads as -1 and takes the failure path. For example,
				// 114 with rc 7 toasts 7 and hangs up with reason 5.
				int rc = intent.getIntExtra("rc", -1);
				if (rc == 0) {
					answered = true;
					activity.sendMessageDelayed(1012, 100L);
				} else {
					if (command != 113 || !activity.handleError(rc, intent.getStringExtra("sys_arg"))) {
						AppUtils.showToast(activity.getApplicationContext(), rc);
					}
					hangup(5);
				}
				break;
			default:
				r = false;
				break;
			}
		}
		return r;
	}

	@Override
	protected void onMessage(Message message) {
	}

	@Override
	protected void onKeepAlive(boolean requested) {
	}

	@Override
	protected void onReadyPc() {
	}

	@Override
	protected void onReset() {
		activity.callState = new ConnectedState(activity);
		activity.callState.start();
	}

	@Override
	protected void onEnter() {
		activity.showNotification(activity.getString(R.string.connecting), false);
	}
}
