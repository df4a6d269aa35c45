package com.midador.languagematcher;

import org.webrtc.SessionDescription;

/**
 * Sets the local description on the UI thread, reporting through the session's sdpObserver.
 */
class SetLocalDescriptionTask implements Runnable {
	final SessionDescriptionObserver observer;
	final SessionDescription description;

	SetLocalDescriptionTask(SessionDescriptionObserver arg1, SessionDescription arg2) {
		observer = arg1;
		description = arg2;
	}

	@Override
	public void run() {
		observer.session.peerConnection.setLocalDescription(observer.session.sdpObserver, description);
	}
}
