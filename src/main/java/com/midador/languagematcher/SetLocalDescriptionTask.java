package com.midador.languagematcher;

import org.webrtc.SessionDescription;

/**
 * Sets the local description on the UI thread, reporting through the client's sdpObserver.
 */
class SetLocalDescriptionTask implements Runnable {
	final SessionDescriptionObserver observer;
	final SessionDescription description;

	SetLocalDescriptionTask(SessionDescriptionObserver observer, SessionDescription description) {
		this.observer = observer;
		this.description = description;
	}

	@Override
	public void run() {
		observer.client.peerConnection.setLocalDescription(observer.client.sdpObserver, description);
	}
}
