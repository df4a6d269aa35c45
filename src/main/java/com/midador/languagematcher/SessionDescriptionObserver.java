/*
 * Follows one locally created session description through WebRTC. The created SDP is rewritten by
 * preferIsacCodec and set as the local description on the UI thread, and each successful set hands
 * over to SdpNegotiationTask. sendDescription and addPendingCandidates are the steps that task
 * calls. Failures reach the listener as 1001, with -3 for a failed create and -4 for a failed set.
 */
package com.midador.languagematcher;

import java.util.LinkedList;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import com.midador.core.AppUtils;

class SessionDescriptionObserver implements SdpObserver {
	final PeerConnectionClient client;
	/**
	 * Set once in onCreateSuccess; sendDescription needs it to be non-null.
	 */
	private SessionDescription localDescription;

	SessionDescriptionObserver(PeerConnectionClient client) {
		this.client = client;
	}

	final void sendDescription() {
		String type = localDescription.type.canonicalForm();
		int mode = 0;
		if (type.equals("offer")) {
			mode = 1;
		} else if (type.equals("answer")) {
			mode = 2;
		}
		JSONObject json = new JSONObject();
		AppUtils.putJson(json, "ses_handle", client.sessionHandle);
		AppUtils.putJson(json, "type", type);
		AppUtils.putJson(json, "sdp", localDescription.description);

		JsonPayload payload = new JsonPayload();
		payload.json = json;
		payload.length = json.toString().length();

		PeerConnectionClient.notifyListener(client, 1009, mode, payload);
	}

	final void addPendingCandidates() {
		if (client.pendingCandidates != null) {
			for (IceCandidate candidate : (LinkedList<IceCandidate>) client.pendingCandidates) {
				client.peerConnection.addIceCandidate(candidate);
			}
			// Clearing the list makes any later call a no-op until new candidates are queued.
			client.pendingCandidates = null;
		}
	}

	@Override
	public void onCreateFailure(String msg) {
		PeerConnectionClient.notifyListener(client, 1001, -3, msg);
	}

	@Override
	public void onCreateSuccess(SessionDescription arg) {
		// A second successful create on the same observer fails this check.
		AppUtils.require(localDescription == null, "multiple SDP create?!?");
		String sdp = PeerConnectionClient.preferIsacCodec(arg.description);
		localDescription = new SessionDescription(arg.type, sdp);
		client.activity.runOnUiThread(new SetLocalDescriptionTask(this, localDescription));
	}

	@Override
	public void onSetFailure(String msg) {
		PeerConnectionClient.notifyListener(client, 1001, -4, msg);
	}

	@Override
	public void onSetSuccess() {
		client.activity.runOnUiThread(new SdpNegotiationTask(this));
	}
}
