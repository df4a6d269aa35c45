/*
 * Waits for the remote side to answer an outgoing call. start asks BTService with command 111 to
 * place the call. A zero rc reply starts the call timer and a message 16 loop that refreshes the
 * countdown and hangs up with 4 once the timer runs out. Command 201 marks the session accepted,
 * broadcasts the close-alert action and moves to SetupPc1State, while 202 hangs up with a mapped
 * reason. A hangup requested before pc1 is initialized is kept in pendingReason and replayed when
 * message 13 arrives.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Toast;
import com.midador.core.AppUtils;
import com.midador.status.CallingStatusText;

public class CallingState extends PcState {

	/**
	 * Passed unchanged to the service as the "my_row" extra.
	 */
	private String myRow;
	/**
	 * Set by hangup while pc1 is missing or uninitialized. Zero means nothing is pending, and
	 * message 13 then does nothing.
	 */
	private int pendingReason;

	public CallingState(BTRtcActivity activity, String myRow) {
		super(activity);
		logTag = "SSCalling";
		this.myRow = myRow;
	}

	/**
	 * Runs once from the 111 reply and then from each message 16. It shows the remaining value,
	 * then ticks the shared callTimer.
	 */
	private void updateTimer() {
		int value = activity.callSession.callTimer.getRemaining();
		// Hides the spinner when the display reads 0. The hangup itself waits until tick below
		// returns a negative diff.
		if (value == 0) {
			activity.statusProgress.setVisibility(View.GONE);
		}
		String formattedTime = AppUtils.formatMinutesSeconds(value);
		String statusText = activity.getString(R.string.calling_x, formattedTime);
		activity.statusText.setText(statusText);

		long current = System.currentTimeMillis();
		int diff = activity.callSession.callTimer.tick(1, current);
		// A negative diff ends the call with reason 4. Otherwise 16 is reposted after
		// getRemainingMillis, so the loop lasts until hangup or until cleanup cancels 16.
		if (diff < 0)
			hangup(4);
		else
			activity.sendMessageDelayed(16, activity.callSession.callTimer.getRemainingMillis(current));
		if (!activity.hasWindowFocus) {
			activity.showNotification(statusText, false);
		}
	}

	@Override
	public void start() {
		// Without a network the call ends at once with reason 2, and no service command is sent.
		if (!activity.isNetworkAvailable(false)) {
			hangup(2);
		} else {
			// The service answers with command 111, which handleCommand reads below.
			Intent intent = new Intent(activity.getApplicationContext(), BTService.class);
			intent.putExtra("svc_cmd", 111);
			intent.putExtra("ses_handle", activity.callSession.sessionHandle);
			intent.putExtra("rui", activity.peer.personId);
			intent.putExtra("rugi", activity.callSession.remoteGcmId);
			intent.putExtra("bearer", activity.callSession.bearer);
			intent.putExtra("my_row", myRow);
			activity.startService(intent);
		}
	}

	@Override
	protected void onHangup(int reason) {
		String endReason = CallingStatusText.getCallingStatus(activity.getApplicationContext(), activity.statusText, activity.reasonText, reason);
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
		// The base class gets the first chance at every command.
		if (super.handleCommand(command, intent)) {
			return true;
		}
		switch (command) {
			case 111: {
				// A reply without "rc" defaults to -1 and counts as a failure.
				int rc = intent.getIntExtra("rc", -1);
				if (rc == 0) {
					activity.callSession.callTimer.start(System.currentTimeMillis(), 90);
					updateTimer();
				} else {
					AppUtils.showToast(activity.getApplicationContext(), rc);
					// The service's rc is used directly as the hangup reason.
					hangup(rc);
				}
				return true;
			}
			case 201: {
				// The session is marked accepted before the alert popup is closed and setup
				// restarts from SetupPc1State with no channel token.
				activity.callSession.accepted = true;
				activity.sendStatusCommand(2);

				Intent reply = new Intent();
				reply.putExtra("reason", 3);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.setAction("com.midador.languagematcher.intent.action.LCLOSEALERTPOPUP");
				activity.sendBroadcast(reply);

				activity.callState = new SetupPc1State(activity, null);
				activity.callState.start();
				return true;
			}
			case 202: {
				// The reason arrives as a string extra and is converted by mapIndexToCode before
				// hangup.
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
			case 13: {
				// Replays a hangup that was deferred while pc1 was not ready. With none pending,
				// the message is still consumed.
				if (pendingReason != 0)
					hangup(pendingReason);
				return true;
			}
			case 16: {
				updateTimer();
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
	public boolean hangup(int code) {
		if (activity.callSession.pc1 == null || !activity.callSession.pc1.isInitialized()) {
			pendingReason = code;
			return true;
		}
		return super.hangup(code);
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

		// Cancels the countdown so that a queued 16 cannot tick after this state is left.
		activity.cancelMessages(16);
	}
}
