package com.midador.languagematcher;

import android.os.Message;

/**
 * Waits for message 13, then hands over to an offering or answering state, chosen by initiator.
 */
public class SetupPcState extends ConnectedState {

	private int pendingReason;

	private void init(BTRtcActivity activity) {
		logTag = "SSSetupPc2";
	}

	public SetupPcState (BTRtcActivity activity) {
		super(activity);
		init(activity);
	}

	@Override
	public void start() {
		if (activity != null) {
			activity.startPc2Thread();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;

		if (!super.handleMessage(msg)) {
			switch (msg.what) {
			case 13:
				// A hangup requested before the peer was ready is carried out now.
				if (pendingReason != 0) {
					this.hangup(pendingReason);
				}
				else {
					if (activity.callSession.initiator) {
						activity.callState = new OfferingPc2State(activity);
					}
					else {
						activity.callState = new AnsweringPc2State(activity);
					}
					activity.callState.start();
				}
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean hangup(int reason) {
		boolean result = true;

		// Until pc2 is initialized, a hangup is only recorded and message 13 carries
		// it out later. A reason of 0 reads as nothing pending.
		if (activity.callSession.pc2 == null || !activity.callSession.pc2.isInitialized()) {
			pendingReason = reason;
		}
		else {
			result = super.hangup(reason);
		}
		return result;
	}

	@Override
	protected void onHold() {
		activity.callState = new OnHoldState(activity, true);
		activity.callState.start();
	}

}
