/*
 * Shared behaviour for the call states that run over peer connections. It adds peer-connection
 * messages to CallState's handling, drains pendingItems into JSON batches for sending, processes
 * received signals one at a time, and runs a countdown shown in reasonText. Subclasses decide what
 * a keep-alive, hold, reset, disconnect or flush does. Each signal's session handle is checked
 * before it acts on pc1 or pc2.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.midador.core.AppUtils;

public abstract class PcState extends CallState {

	protected String lastBatch;
	/**
	 * Cleared when a reply message (116 or 1013) arrives, before the subclass sees it.
	 */
	protected boolean awaitingReply;

	protected abstract void onMessage (Message msg);
	protected abstract void onKeepAlive(boolean requested);
	protected abstract void onDisconnect(int reason);
	protected abstract void onReset();
	protected abstract void onHold();
	protected abstract void onUnhold();
	protected abstract void onReadyPc();
	protected abstract void flushQueue();

	private void init(BTRtcActivity activity) {
		logTag = "SStatePc";
	}

	public PcState(BTRtcActivity activity) {
		super(activity);
		init(activity);
	}

	@Override
	protected void cleanup() {
		// Besides CallState's cleanup, cancels the countdown's pending message 26.
		super.cleanup();

		if (activity != null) {
			activity.cancelMessages(26);
		}
	}

	protected void extendTimer() {
		if (activity != null) {
			// Restarts the countdown with 30 from now; message 26 updates the display at once and
			// schedules the next tick.
			activity.callSession.callTimer.start(System.currentTimeMillis(), 30);
			activity.sendMessage(26);
		}
	}

	private void updateTimer () {
		activity.reasonText.setText(String.valueOf(activity.callSession.callTimer.getRemaining()));
		activity.reasonText.setVisibility(View.VISIBLE);

		long now = System.currentTimeMillis();

		// A negative tick result ends the call with reason 14; otherwise the next update waits the
		// milliseconds getRemainingMillis returns.
		if (activity.callSession.callTimer.tick(1, now) < 0) {
			this.hangup(14);
		}
		else {
			activity.sendMessageDelayed(26, activity.callSession.callTimer.getRemainingMillis(now));
		}
	}

	/**
	 * Returns null when finished or when nothing is queued. first sends only the head item, and
	 * bearer 1 sends everything.
	 */
	protected String drainQueue(boolean first) {
		String json = null;
		JSONArray messages;

		synchronized (activity.pendingItems) { 
			if (!isFinished() && activity.pendingItems.size() > 0) {
				messages = new JSONArray();
				int byteCount = 0; 
				if (first) {
					JsonPayload payload = activity.pendingItems.get(0);
					messages.put(payload.json);
					activity.pendingItems.remove(0);
				}
				else if (activity.callSession.bearer != 1) {
					// Batch items while the total stays below 4000; an item of 4000 or more goes
					// alone.
					while (activity.pendingItems.size() > 0) {
						JsonPayload payload = activity.pendingItems.get(0);
						// Each item counts its length plus one. After the first item, another
						// joins only while the running sum plus its length stays under 4000. For
						// example, lengths 3000 then 999 give 3001, and 3001 + 999 = 4000, so the
						// second item waits for the next batch.
						if (byteCount == 0 || (byteCount + payload.length) < 4000) {
							byteCount += payload.length + 1;
							messages.put(payload.json);
							activity.pendingItems.remove(0);
						}
						else {
							break;
						}
					}
				}
				else {
					for (JsonPayload payload : activity.pendingItems) {
						messages.put(payload.json);
					}
					activity.pendingItems.clear();
				}
				json = messages.toString();
			}
		}
		return json;
	}

	/**
	 * Sends the data through BTService with command 114; type is not put in the intent. Returns
	 * false when there is no network, leaving the caller to keep or drop the data.
	 */
	protected boolean sendData(String type, String data) {
		boolean result = false;

		if (activity.isNetworkAvailable(false)) {
			Intent intent = new Intent(activity.getApplicationContext(), BTService.class);

			intent.putExtra("svc_cmd", 114);
			intent.putExtra("ses_handle", activity.callSession.sessionHandle);
			intent.putExtra("rui", activity.peer.personId);
			intent.putExtra("rugi", activity.callSession.remoteGcmId);
			intent.putExtra("data", data);
			activity.startService(intent);
			result = true;
		}
		return result;
	}


	/**
	 * Sends a typed signal through BTService with command 113 under ch_data; unlike sendData, it
	 * carries no remote GCM id. Returns false when there is no network.
	 */
	protected boolean sendSignal(String type, String data) {
		boolean result = false;

		if (activity.isNetworkAvailable(false)) {
			Intent intent = new Intent(activity.getApplicationContext(), BTService.class);

			intent.putExtra("svc_cmd", 113);
			intent.putExtra("ses_handle", activity.callSession.sessionHandle);
			intent.putExtra("type", type);
			intent.putExtra("rui", activity.peer.personId);
			intent.putExtra("ch_data", data);
			activity.startService(intent);
			result = true;
		}
		return result;
	}

	protected boolean processSignal() {
		boolean result = false;
		
		if (isFinished()) {
			return true;
		}
		try {
			JSONObject json;
			String type;

			synchronized (activity.receivedSignals) { 
				if (activity.receivedSignals.size() == 0) {
					return true;
				}
				json = (JSONObject) activity.receivedSignals.get(0);
				activity.receivedSignals.remove(0);
				// Takes one signal per call and re-posts 1015 while holding the lock, so the
				// handler drains the queue one message at a time; an empty queue or a finished
				// state returns true.
				activity.sendMessage(1015);
			}
			String st = (String) json.get("ses_handle");

			// A signal for another session is logged and skipped, yet still counts as handled.
			if (st == null || !st.equals(activity.callSession.sessionHandle)) {
				Log.w(logTag, "Rx ses handle from channel is invalid!!! : " + activity.callSession.sessionHandle + " != " + st);
				return true;
			}
			type = (String) json.get("type");

			if (type.equals("accept")) {
				Intent intent = new Intent();

				intent.putExtra("ses_handle", (String) json.get("ses_handle"));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setAction("com.midador.languagematcher.intent.action.CMDSIGNALANSWER");
				activity.sendBroadcast(intent);
			}
			else if (type.equals("ka")) {
				int expireTime = json.getInt("rtime");

				onKeepAlive(expireTime > 0);
			}
			else if (type.equals("candidate")) {
				PeerConnectionClient peer;

				// Candidates and descriptions go to pc2 when one exists, otherwise to pc1.
				peer = (activity.callSession.pc2 == null ? activity.callSession.pc1 : activity.callSession.pc2);
				peer.addRemoteIceCandidate(
						(String) json.get("id"), 
						json.getInt("label"), 
						(String) json.get("candidate"));
			}
			else if (type.equals("answer")) {
				PeerConnectionClient peer;
				activity.callSession.remoteSdpSet = true;
				peer = (activity.callSession.pc2 == null ? activity.callSession.pc1 : activity.callSession.pc2);
				peer.setRemoteDescription(type, (String) json.get("sdp"));
			}
			else if (type.equals("offer")) {
				PeerConnectionClient peer;
				activity.callSession.remoteSdpSet = true;
				peer = (activity.callSession.pc2 == null ? activity.callSession.pc1 : activity.callSession.pc2);
				peer.setRemoteDescription(type, (String) json.get("sdp"));
			}
			else if (type.equals("bye")) {
				// A second bye does nothing, and the first stops sendTerminate from answering it.
				if (!byeReceived) {
					byeReceived = true;
					this.hangup(AppUtils.mapIndexToCode(json.getInt("reason")));
				}
			}
			else if (type.equals("hold")) {
				onHold();
			}
			else if (type.equals("unhold")) {
				onUnhold();
			}
			else if (type.equals("ready_pc")) {
				onReadyPc();
			}
			else if (type.equals("ext")) {
			}
			else {
				Log.w(logTag, "unexpected msg : " + json.toString());
				// An unknown type is the only case that returns false directly; JSON errors also
				// end with false after logging.
				return false;
			}
			result = true;
		}
		catch (JSONException e)
		{
			Log.w(logTag, e.toString());
		}
		return result;
	}

	@Override
	public boolean handleMessage (Message msg) {
		boolean result = true;

		// CallState's handling comes first, and a finished state stops there because it reports
		// every message as handled.
		if (super.handleMessage(msg)) {
			return true;
		}
		switch (msg.what) {
		case 1015: 
			processSignal();
			break;
		case 1001: 
			Log.w(logTag, "PC ERROR : " + msg.arg1 + ", PC=" + msg.arg2);
			hangup(5);
			break;
		case 116:
		case 1013:
			awaitingReply = false;
			onMessage(msg);
			break;
		case 1012: 
			flushQueue();
			break;
		case 1008: 
			onDisconnect(msg.arg2);
			break;
		case 114: 
		case 115: 
			if (!activity.callSession.connected) {
				this.hangup(5);
			}
			break;
		case 1007: 
			onReset();
			break;
		case 1006:
		case 1009: 
			// Both codes queue the payload and schedule a flush through enqueueMessage.
			enqueueMessage((JsonPayload)msg.obj);
			break;
		case 26:
			updateTimer();
			break;
		default: 
			result = false;
			break;
		}
		return result;
	}
}
