/*
 * Turns WebRTC connection callbacks into notifyListener calls on the PeerConnectionClient.
 * Failures all use message 1001 and are told apart by the argument: -1 for onError and -2 for a
 * failed ICE connection. New ICE candidates are handed to SendIceCandidateTask on the activity's
 * UI thread rather than being sent from the callback.
 */
package com.midador.languagematcher;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.IceConnectionState;
import org.webrtc.PeerConnection.IceGatheringState;
import org.webrtc.PeerConnection.SignalingState;

/**
 * Forwards PeerConnection callbacks to the client as numbered messages. Stream, data channel,
 * renegotiation, gathering and signaling events are ignored.
 */
class PeerObserver implements PeerConnection.Observer {
	final PeerConnectionClient client;
	/**
	 * Latest ICE state seen; it is read only by the switch that follows each update.
	 */
	private IceConnectionState iceConnectionState;

	PeerObserver(PeerConnectionClient client) {
		this.client = client;
	}

	@Override
	public void onAddStream(MediaStream stream) {
	}

	@Override
	public void onDataChannel(DataChannel dataChannel) {
	}

	@Override
	public void onError() {
		PeerConnectionClient.notifyListener(client, 1001, -1, null);
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		// WebRTC delivers these callbacks on its own thread, so the candidate message is built on
		// the UI thread instead.
		client.activity.runOnUiThread(new SendIceCandidateTask(this, candidate));
	}

	@Override
	public void onIceConnectionChange(IceConnectionState newState) {
		iceConnectionState = newState;
		// CONNECTED gives 1007, while DISCONNECTED and CLOSED both give 1008, so the listener
		// cannot tell those two apart. NEW, CHECKING and COMPLETED send nothing.
		switch (iceConnectionState) {
		case CONNECTED:
			PeerConnectionClient.notifyListener(client, 1007, 0, null);
			break;
		case DISCONNECTED:
			PeerConnectionClient.notifyListener(client, 1008, 0, null);
			break;
		case CLOSED:
			PeerConnectionClient.notifyListener(client, 1008, 0, null);
			break;
		case FAILED:
			PeerConnectionClient.notifyListener(client, 1001, -2, null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onIceGatheringChange(IceGatheringState newState) {
		switch (newState) {
		case NEW:
			break;
		case GATHERING:
			break;
		case COMPLETE:
			break;
		default:
			break;
		}
	}

	@Override
	public void onRemoveStream(MediaStream stream) {
	}

	@Override
	public void onRenegotiationNeeded() {
	}

	@Override
	public void onSignalingChange(SignalingState newState) {
		switch (newState) {
		case STABLE:
			break;
		case HAVE_LOCAL_OFFER:
			break;
		case HAVE_LOCAL_PRANSWER:
			break;
		case HAVE_REMOTE_OFFER:
			break;
		case HAVE_REMOTE_PRANSWER:
			break;
		case CLOSED:
			break;
		}
	}
}
