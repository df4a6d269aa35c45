/*
 * Turns one local ICE candidate into a JSON object that carries the client's session handle.
 */
package com.midador.languagematcher;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

import com.midador.core.AppUtils;

/**
 * Builds the candidate JSON on the UI thread and posts it to the client as message 1006 with
 * argument 3.
 */
class SendIceCandidateTask implements Runnable {
	final PeerObserver observer;
	final IceCandidate candidate;

	SendIceCandidateTask(PeerObserver observer, IceCandidate candidate) {
		this.observer = observer;
		this.candidate = candidate;
	}

	@Override
	public void run() {
		JSONObject json = new JSONObject();
		AppUtils.putJson(json, "ses_handle", observer.client.sessionHandle);
		AppUtils.putJson(json, "type", "candidate");
		// label holds the candidate's m-line index as a number and id holds its sdpMid, the two
		// fields that tie the candidate to a section of the SDP.
		AppUtils.putJson(json, "label", Integer.valueOf(candidate.sdpMLineIndex));
		AppUtils.putJson(json, "id", candidate.sdpMid);
		AppUtils.putJson(json, "candidate", candidate.sdp);

		JsonPayload payload = new JsonPayload();
		payload.json = json;
		// For example, a serialised object of 180 characters gives a length of 180.
		payload.length = json.toString().length();

		PeerConnectionClient.notifyListener(observer.client, 1006, 3, payload);
	}
}
