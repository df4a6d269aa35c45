/*
 * Runs an active call: it counts talk time, enforces the session time limit, checks keep-alives
 * and handles hold. The constructor marks the session connected and stops the channel. start
 * resets the UI, restarts callTimer, does the first-connect bookkeeping when pc2 is absent, and
 * enters the message 16 loop in updateTimer. A local hold goes through requestHold and a remote
 * one through onHold, and both end in OnHoldState, which uses showHoldUi and the message 25
 * countdown. Message 11 hangs up with 200 if no keep-alive came since the previous check.
 */
package com.midador.languagematcher;

import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.midador.core.AppUtils;
import com.midador.core.WakeLockHelper;
import com.midador.status.EndedStatusText;

public class ConnectedState extends PcState {

	/**
	 * Set by onKeepAlive and cleared by each message 11 check. OnHoldState sets it to true in
	 * advance so that its first check passes.
	 */
	protected boolean keepAliveReceived;

	public ConnectedState(BTRtcActivity activity) {
		super(activity);
		logTag = "SSConnected";

		// These session flags change as soon as the object is built, before start runs.
		activity.callSession.connected = true;
		activity.callSession.timerPaused = false;
		
		activity.stopChannel();
	}

	/**
	 * Does one talk-time step, called by start with alert true and by message 16 with false. This
	 * way only the first notification alerts.
	 */
	private void updateTimer(boolean alert) {
		String formattedTime = AppUtils.formatMinutesSeconds(activity.callSession.elapsedSec);
		String statusText = activity.getString(R.string.connected_x, formattedTime);
		activity.statusText.setText(statusText);
		if (!activity.hasWindowFocus) {
			activity.showNotification(statusText, alert);
		}

		// test if user has run out of the limit
		int diff = activity.callSession.timeoutSec - activity.callSession.elapsedSec;
		// diff uses elapsedSec before this step's increment. For example, timeoutSec 600 and
		// elapsedSec 540 give 60, which vibrates once and shows the remaining time. At 600 the
		// call hangs up with 9 and no further 16 is posted.
		if (diff <= 0) {
			hangup(9);
		} else {
			if (diff <= 60) {
				if (diff == 60) {
					AppUtils.vibrate(activity);
				}
				activity.reasonText.setVisibility(View.VISIBLE);
				String remainingTime = AppUtils.formatDuration(activity, diff, false);
				activity.reasonText.setText(remainingTime);
			}

			long current = System.currentTimeMillis();
			// Adds tickDelta's result to elapsedSec. When elapsedSec lands exactly on a multiple
			// of 60, such as 120, the session times are written and 60 is added to the store
			// cooldown.
			activity.callSession.elapsedSec += activity.callSession.callTimer.tickDelta(1, current);
			if (activity.callSession.elapsedSec % 60 == 0) {
				activity.dbHelper.updateSessionTimes(activity.callSession.sessionHandle, current, activity.callSession.connectTime, activity.callSession.talkTime, activity.callSession.elapsedSec, 0);
				activity.store.addCooldown(60);
			}

			// Reposts message 16 for the next step. cleanup cancels it.
			activity.sendMessageDelayed(16, activity.callSession.callTimer.getRemainingMillis(current));
		}
	}

	/**
	 * When pc2 exists it is closed and cleared, and pc1 is left alone. Only without pc2 is the
	 * local stream taken off pc1, which must be non-null then.
	 */
	private void closeConnection() {
		if (activity.callSession.pc2 != null) {
			activity.callSession.pc2.close();
			activity.callSession.pc2 = null;
		} else {
			activity.callSession.pc1.removeLocalStream();
		}
	}

	@Override
	public void start() {
		hideHoldUi();
		activity.reasonText.setVisibility(View.GONE);
		activity.statusProgress.setVisibility(View.GONE);
		activity.setButtonsEnabled(true, true, true);
		activity.flagPending = false;
		long current = System.currentTimeMillis();
		// elapsed time lives in callSession.elapsedSec rather than in the timer, so it carries
		// over when callTimer is restarted for the hold countdown.
		activity.callSession.callTimer.start(current, -1);
		// The first-connect work (wake lock release, status colour, call start, log, connected
		// callback) runs only when pc2 does not exist.
		if (activity.callSession.pc2 == null) {
			WakeLockHelper.releasePartialWakeLock();
			((RelativeLayout) activity.findViewById(R.id.layout_call_status)).setBackgroundColor(-13447886);
			// talkTime takes the earlier connectTime and connectTime becomes now. Both are written
			// with -1 for the third time. onHangup later tests talkTime above -1.
			activity.callSession.talkTime = activity.callSession.connectTime;
			activity.callSession.connectTime = current;
			activity.dbHelper.updateSessionTimes(activity.callSession.sessionHandle, activity.callSession.connectTime, activity.callSession.talkTime, -1L, 0, 0);
			activity.pauseAds();
			activity.setWarningVisible(true);
		}
		updateTimer(true);
		afterStart();
	}

	/**
	 * Restarts the shared callTimer with 60 for the hold countdown and starts the message 25 loop
	 * that updateHoldTimer continues.
	 */
	protected void showHoldUi() {
		long current = System.currentTimeMillis();
		activity.callSession.callTimer.start(current, 60);
		activity.statusTopText.setText(activity.callSession.heldByMe ? R.string.you_unhold : R.string.remote_unhold);
		activity.statusTopText.setVisibility(View.VISIBLE);
		activity.reasonText.setVisibility(View.VISIBLE);

		activity.sendMessage(25);
	}

	/**
	 * Cancels 25 before the views are hidden so that no further countdown text is written.
	 */
	protected void hideHoldUi() {
		activity.cancelMessages(25);
		activity.statusTopText.setVisibility(View.GONE);
		activity.reasonText.setVisibility(View.GONE);
	}

	/**
	 * Shows the remaining hold count in reasonText. Once tick returns a negative diff the call
	 * hangs up with 15; otherwise 25 is reposted.
	 */
	protected void updateHoldTimer() {
		int value = activity.callSession.callTimer.getRemaining();
		activity.reasonText.setText(String.valueOf(value));

		long current = System.currentTimeMillis();
		int diff = activity.callSession.callTimer.tick(1, current);
		if (diff < 0)
			hangup(15);
		else
			activity.sendMessageDelayed(25, activity.callSession.callTimer.getRemainingMillis(current));
	}

	@Override
	protected void onHangup(int reason) {
		String endReason = EndedStatusText.getEndedStatus(activity.getApplicationContext(), activity.callSession.elapsedSec, activity.statusText, activity.reasonText, reason);
		// Notifies only when talkTime is above -1, the value it takes in start.
		if (activity.callSession.talkTime > -1 && !activity.hasWindowFocus) {
			activity.showNotification(endReason, true);
		}
	}

	@Override
	protected void onMessage(Message message) {
	}

	/**
	 * Used by OnHoldState.cleanup to clear the pending flag and stop the message 11 keep-alive
	 * loop.
	 */
	protected void stopKeepAliveCheck() {
		activity.clearFlagPending();
		activity.cancelMessages(11);
	}

	@Override
	protected void onKeepAlive(boolean requested) {
		keepAliveReceived = true;

		if (!requested && activity.store.hasViewFlag(4096) && activity.callSession.accepted) {

		}
	}

	/**
	 * Sends a one-element JSON array with the type "hold" or "unhold" and the session handle over
	 * pc1's text channel. On success a hold also drops the media through closeConnection. On
	 * failure the call ends with 5 and false is returned.
	 */
	protected boolean sendHoldRequest(boolean enter) {
		String args = "[{" +
				"\"type\":\"" + (enter ? "hold" : "unhold") + "\"," +
				"\"ses_handle\":\"" + activity.callSession.sessionHandle + "\"" +
				"}]";
		if (activity.callSession.pc1.sendText(args, false)) {
			if (enter)
				closeConnection();
			return true;
		} else {
			hangup(5);
			return false;
		}
	}

	/**
	 * Allows at most two holds unless reset is true: holdCount 0 or 1 passes, while 2 only shows a
	 * toast. The count grows only after the request is actually sent.
	 */
	public boolean requestHold(boolean reset) {
		if (reset || activity.callSession.holdCount < 2) {
			if (sendHoldRequest(true)) {
				activity.callSession.holdCount++;
				activity.callState = new OnHoldState(activity, true);
				activity.callState.start();
				return true;
			}
		} else {
			Toast.makeText(activity, R.string.no_more_hold, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	@Override
	protected void onEnter() {
		String status;
		String formattedTime;
		// A finished state keeps its final text. Otherwise only logTag "SSConnected" gets the
		// connected wording, so subclasses with another logTag show the on-hold wording.
		if (finished) {
			status = activity.statusText.getText().toString();
		} else if (logTag.equals("SSConnected")) {
			formattedTime = AppUtils.formatMinutesSeconds(activity.callSession.elapsedSec);
			status = activity.getString(R.string.connected_x, formattedTime);
		} else {
			formattedTime = AppUtils.formatMinutesSeconds(activity.callSession.elapsedSec);
			status = activity.getString(R.string.onhold_x, formattedTime);
		}
		activity.showNotification(status, false);
	}

	@Override
	protected void onDisconnect(int reason) {
		// Only disconnect reason 1 ends the call, and it does so with reason 16. Other reasons are
		// ignored here.
		if (reason == 1) {
			hangup(16);
		}
	}

	@Override
	protected void flushQueue() {
	}

	@Override
	public boolean handleMessage(Message message) {
		if (super.handleMessage(message)) {
			return true;
		}
		switch (message.what) {
			case 11: {
				// Each check needs a keep-alive since the last one. The flag is cleared and the
				// check rescheduled after 6000 ms, and silence ends the call with 200.
				if (keepAliveReceived) {
					keepAliveReceived = false;
					activity.sendMessageDelayed(11, 6000L);
				} else {
					hangup(200);
				}
				return true;
			}
			case 16: {
				updateTimer(false);
				return true;
			}
			case 25: {
				updateHoldTimer();
				return true;
			}
			default: {
			}
		}
		return false;
	}

	@Override
	protected void onReset() {
	}

	@Override
	protected void onHold() {
		// For a hold started by the remote side, the media is dropped first and then OnHoldState
		// starts with sentByMe false.
		closeConnection();
		activity.callState = new OnHoldState(activity, false);
		activity.callState.start();	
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
		activity.cancelMessages(16);
	}

	/**
	 * Empty hook, run at the end of start and by OnHoldState.start when flagPending is false.
	 */
	protected void afterStart() {
	}
}
