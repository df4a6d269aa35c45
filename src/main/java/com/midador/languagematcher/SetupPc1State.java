/*
 * Brings pc1 up before offering or answering. start may create a channel client, starts or reuses
 * pc1, and arms a 20000 ms timeout (message 20, reason 10). Message 13 moves on to
 * OfferingPc1State for the initiator or AnsweringPc1State otherwise. While a channel is still
 * starting, message 112 does this instead once pc1 is initialized. A hangup requested before pc1
 * is initialized is deferred in pendingReason and replayed on 13.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Toast;
import com.midador.core.AppUtils;
import com.midador.status.ConnectingStatusText;

public class SetupPc1State extends PcState {

	/**
	 * True from the creation of the channel client until message 112 arrives.
	 */
	private boolean channelStarted;
	private String channelToken;
	/**
	 * Zero means no deferred hangup.
	 */
	private int pendingReason;

	public SetupPc1State(BTRtcActivity activity, String channelToken) {
		super(activity);
		logTag = "SSSetupPc1";
		this.channelToken = channelToken;
	}

	/**
	 * Arms the timeout only once and does not repeat it; cleanup cancels 20.
	 */
	private void updateTimer() {
		if (activity != null) {
			activity.sendMessageDelayed(20, 20000L);
		}
	}

	private void startSetupNext() {
		// The initiator offers and the other side answers.
		if (activity.callSession.initiator) {
			activity.callState = new OfferingPc1State(activity);
		} else {
			activity.callState = new AnsweringPc1State(activity);
		}
		activity.callState.start();
	}

	@Override
	public void start() {
		// A channel client is created here only with bearer 1 and none existing.
		// channelStarted then stops message 13 from advancing until 112 arrives.
		if (activity.callSession.bearer == 1 && activity.channelClient == null) {
			activity.channelClient = new GAEChannelClient(activity, channelToken, activity.channelCallback);
			channelStarted = true;
		}
		// With no pc1 the pc1 thread is started. An already ready pc1 posts 13 so the
		// same path is used.
		if (activity.callSession.pc1 == null) {
			// An existing but uninitialized pc1 gets no 13 from this method.
			activity.startPc1Thread();
		} else if (activity.callSession.pc1.isInitialized()) {
			activity.sendMessage(13);
		}
		updateTimer();

		// Only the initiator's UI switches to the connecting display.
		if (activity.callSession.initiator) {
			activity.statusProgress.setVisibility(View.VISIBLE);
			activity.statusText.setText(R.string.connecting);
			if (!activity.hasWindowFocus) {
				activity.showNotification(activity.getString(R.string.connecting), false);
			}
		}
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
			case 202: {
				// The string reason is converted by mapIndexToCode before hangup.
				int reason = Integer.valueOf(intent.getStringExtra("reason"));
				reason = AppUtils.mapIndexToCode(reason);
				hangup(reason);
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
	public boolean handleMessage(Message message) {
		if (super.handleMessage(message)) {
			return true;
		}
		switch (message.what) {
			case 20: {
				// The timeout ends the call with 10, but like any hangup here it is deferred while
				// pc1 is not ready.
				hangup(10);
				return true;
			}
			case 13: {
				// A deferred hangup takes priority over advancing the setup.
				if (pendingReason != 0) {
					hangup(pendingReason);
				} else {
					if (!channelStarted) {
						startSetupNext();
					}
				}
				return true;
			}
			case 112: {
				channelStarted = false;
				// If pc1 is not yet initialized, clearing channelStarted lets the later 13 advance
				// instead.
				if (activity.callSession.pc1.isInitialized()) {
					startSetupNext();
				}
				return true;
			}
			default: {
			}
		}
		return false;
	}


	@Override
	protected void flushQueue() {
	}

	// while the channel is not ready the hangup is deferred
	@Override
	public boolean hangup(int reason) {
		if (activity.callSession.pc1 == null || !activity.callSession.pc1.isInitialized()) {
			pendingReason = reason;
			return true;
		}
		return super.hangup(reason);
	}

	@Override
	protected void onReset() {
	}

	@Override
	protected void onHold() {
	}

	@Override
	protected void onUnhold() {
	}

	@Override
	protected void onReadyPc() {
		activity.callSession.remoteReady = true;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// Cancels the setup timeout so that it cannot fire in a later state.
		activity.cancelMessages(20);
	}
}
