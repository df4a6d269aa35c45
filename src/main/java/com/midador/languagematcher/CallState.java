/*
 * Base of the call state machine in BTRtcActivity: each new state cleans up the one it replaces,
 * and all states share the activity's handler, queues and callSession. Incoming signal batches are
 * parsed into receivedSignals and announced with message 1015, while outgoing payloads go to
 * pendingItems with a flush scheduled as message 1012. hangup runs once per state: it records
 * times, notifies the peer and starts a ten-tick status blink that ends with endCall.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.midador.core.AppUtils;
import com.midador.core.WakeLockHelper;

public abstract class CallState {

	protected BTRtcActivity activity;
	protected int blinkCount = 0;

	protected boolean byeReceived;
	protected boolean terminationSent;
	protected boolean finished;
	protected String logTag;

	public abstract void start();
	protected abstract void onEnter();
	protected abstract void onHangup(int reason);

	/**
	 * Building a state cleans up the current one; the caller still assigns activity.callState.
	 */
	private void init(BTRtcActivity activity) {
		if (activity.callState != null) {
			activity.callState.cleanup();
		}
		this.activity = activity;
	}

	public CallState(BTRtcActivity activity) {
		init(activity);
	}

	// Blinks the status text and ends the call after ten ticks.
	private void tickBlink() {
		blinkCount++;

		// Odd ticks hide the text and even ticks show it, 500 ms apart. The tenth tick, about 4.5
		// s after the first, ends the call instead of rescheduling.
		int v = ((blinkCount % 2) == 1 ? View.INVISIBLE : View.VISIBLE);
		activity.statusText.setVisibility(v);
		if (blinkCount < 10) {
	        if (activity != null) {
				activity.sendMessageDelayed(5, 500);
	        }
		}
		else {
			if (activity != null) {
				activity.endCall();
			}
		}
	}

	protected void enqueueMessage(JsonPayload payload) {
    	synchronized (activity.pendingItems) { 
    	    // Each add cancels the pending flush and reschedules it 100 ms out, so a burst of
    	    // payloads goes out together after the last one.
    	    activity.pendingItems.add(payload);
    		activity.cancelMessages(1012);
    		activity.sendMessageDelayed(1012, 100);
		}
	}

	protected void parseMessages(String onMessage) {
		try {
			JSONArray messages = new JSONArray(onMessage);
			JSONObject json;

			int count = messages.length();
			if (count > 0) {
				synchronized (activity.receivedSignals) { 
					for (int i = 0; i < count; ++i) {
						json = messages.getJSONObject(i);
						// A batch is added under one lock and announced with a single 1015;
						// processSignal takes one item at a time and re-sends 1015 for the rest.
						activity.receivedSignals.add(json);
					}
				}
				activity.sendMessage(1015);
			}
		} catch (JSONException e) {
			// Malformed input is logged and dropped. Items added before a bad element stay queued,
			// but no 1015 is sent for them.
			Log.w(logTag, "parseOnMessage : " + e.toString());
		}
	}

	public boolean handleCommand(int cmd, Intent intent) {
		boolean result = true;		

		if (isFinished()) {
			// Ignore all subsequent messages.
		}
		else {
			switch (cmd) {
			case 203:
				String onMessage = intent.getStringExtra("data");
				parseMessages(onMessage);
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	public boolean handleMessage (Message msg) {
		boolean result = true;

		// Once finished, only blink ticks (message 5) still do anything, yet result stays true, so
		// no other handler acts on the message.
		if (isFinished()) {
			// Ignore all subsequent messages.
			switch (msg.what) {
			case 5:
				tickBlink();
				break;
			}
		}
		else {
			switch (msg.what) {
			case 14:
			case 114:
			case 115: 
				hangup(5);
				break;
			case 113:
			case 1010:
				String onMessage = (String) msg.obj;
				parseMessages(onMessage);
				break;
			case 27:
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	public boolean hangup(int reason) {
		boolean result = true;

		if (!isFinished()) {
			finished = true;
			activity.callSession.connected = false;
			WakeLockHelper.releasePartialWakeLock();

			if (reason != 2 && 
					reason != -200 && 
					reason != -201) {
				this.sendTerminate(reason);
			}

			cleanup();
        	if (!activity.hasWindowFocus) {
        		AppUtils.vibrate(activity);
        	}
			activity.statusProgress.setVisibility(View.GONE);

			onHangup(reason);

			activity.setButtonsEnabled(false, false, false);
			// now defaults to connectTime, which is -1 if the call never connected, and becomes
			// the current time only when talk time was recorded.
			long now = activity.callSession.connectTime;

			if (activity.callSession.talkTime > 0) {
				now = System.currentTimeMillis();
				activity.dbHelper.updateSessionTimes(activity.callSession.sessionHandle, now, 
						activity.callSession.connectTime, activity.callSession.talkTime, activity.callSession.elapsedSec, reason);
				RelativeLayout layoutCallStatus = (RelativeLayout) activity.findViewById(R.id.layout_call_status);
				layoutCallStatus.setBackgroundColor(0xff778899);
				activity.sendSessionInfo();
			}
			else if (activity.callSession.accepted) {
	        	activity.sendStatusCommand(1);
			}

			activity.dbHelper.clearPersonDetails(activity.peer.personId, now);

			tickBlink();
			activity.releaseCallResources();
			activity.stopChannel();

			if (activity.callSession.sessionHandle != null) {
				activity.sendResetMainAdapter();
			}
			activity.callSession = new CallSession();
			// Returns false after carrying out a hangup, and true when the state was already
			// finished.
			result = false;
		}
		return result;
	}

	protected void sendTerminate(int reason) {
		// Sends at most once, and never after the peer's bye or without a session handle, GCM id or
		// network.
		if (byeReceived || terminationSent || 
				activity.callSession.sessionHandle == null || 
				activity.callSession.remoteGcmId == null ||
				!activity.isNetworkAvailable(false)) {
			return;
		}
		Intent intent = new Intent(activity.getApplicationContext(), BTService.class);

		intent.putExtra("svc_cmd", 117);
		intent.putExtra("ses_handle", activity.callSession.sessionHandle);
		intent.putExtra("rui", activity.peer.personId);
		intent.putExtra("rugi", activity.callSession.remoteGcmId);
		intent.putExtra("reason", reason);
		activity.startService(intent);
		terminationSent = true;
	}

	protected boolean isFinished() {
		return finished;
	}

	protected void cleanup() {
		// Only a finished state cancels a pending message 25.
		if (activity != null && finished) {
			activity.cancelMessages(25);
		}
	}

	public void checkTimeout() {
		if (isFinished()) {
			// Cuts a running blink short and ends the call at once; a blink that has reached ten
			// needs nothing more.
			if (blinkCount > 0 && blinkCount < 10) {
				activity.cancelMessages(5);
				blinkCount = 10;
				activity.endCall();
			}
			else if (blinkCount >= 10) {

			}
		}
	}

	public String getLogTag() {
		return logTag;
	}
}
