/*
 * Runs on the UI thread after each successful description set and picks the next SDP step. An
 * initiator sends its offer while no remote description exists, then adds queued candidates once
 * the answer is set. An answerer first creates an answer, then, once that answer is set, sends it
 * and adds the queued candidates.
 */
package com.midador.languagematcher;

class SdpNegotiationTask implements Runnable {
	final SessionDescriptionObserver observer;

	SdpNegotiationTask(SessionDescriptionObserver observer) {
		this.observer = observer;
	}

	@Override
	public void run() {
		if (observer.client.initiator) {
			if (observer.client.peerConnection.getRemoteDescription() != null) {
				observer.addPendingCandidates();
			} else {
				observer.sendDescription();
			}
		} else {
			if (observer.client.peerConnection.getLocalDescription() == null) {
				observer.client.peerConnection.createAnswer(observer, observer.client.sdpConstraints);
			} else {
				observer.sendDescription();
				observer.addPendingCandidates();
			}
		}
	}
}
