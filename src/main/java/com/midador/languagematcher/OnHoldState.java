/*
 * Holds an active call after a request from either side. The constructor records who held it,
 * presets keepAliveReceived and clears pendingItems. start shows the hold status and the countdown
 * that this class gets from ConnectedState. Unholding moves to SetupPcState, through endHoldCall
 * for a local request or onUnhold for a remote one.
 */
package com.midador.languagematcher;

import android.view.View;
import com.midador.core.AppUtils;

public class OnHoldState extends ConnectedState {

	public OnHoldState(BTRtcActivity activity, boolean sentByMe) {
		super(activity);
		logTag = "SSOnHold";

		keepAliveReceived = true;
		activity.callSession.heldByMe = sentByMe;
		activity.pendingItems.clear();
	}

	private void showHoldStatus() {
		String formattedTime = AppUtils.formatMinutesSeconds(activity.callSession.elapsedSec);
		String holdStatus = activity.getString(R.string.onhold_x, formattedTime);
		activity.statusText.setText(holdStatus);

		// The second setHoldState argument follows heldByMe.
		if (activity.callSession.heldByMe) {
			activity.setHoldState(true, true);
		} else {
			activity.setHoldState(true, false);
		}
		if (!activity.hasWindowFocus) {
			activity.showNotification(holdStatus, false);
		}
		showHoldUi();
	}

	@Override
	public void start() {
		showHoldStatus();
		// afterStart is skipped while flagPending is set.
		if (!activity.flagPending) {
			afterStart();
		}
	}

	@Override
	protected void onUnhold() {
		activity.callState = new SetupPcState(activity);
		activity.callState.start();
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		stopKeepAliveCheck();
	}

	public boolean endHoldCall() {
		// If sending fails, sendHoldRequest has already hung up with 5, so false is returned and
		// the state stays as it is.
		if (sendHoldRequest(false)) {
			activity.callState = new SetupPcState(activity);
			activity.callState.start();
			activity.setHoldState(false, false);
			activity.statusProgress.setVisibility(View.VISIBLE);
			hideHoldUi();
			return true;
		}
		return false;
	}
}
