/*
 * Builds the second peer connection, with id 2 and no data channel, reusing the session's factory,
 * ICE servers and constraints, then posts message 13. The factory must already exist;
 * FactoryInitTask creates it.
 */
package com.midador.languagematcher;

class SecondaryConnectionTask implements Runnable {
    final BTRtcActivity activity;

    SecondaryConnectionTask(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.callSession.pc2 = new PeerConnectionClient(activity, 2, activity.callSession.sessionHandle, activity.callSession.initiator, activity.sessionListener);
        activity.callSession.pc2.createConnection(activity.callSession.peerFactory, activity.callSession.iceServers, activity.callSession.optionalConstraints, false);
        activity.sendMessage(13);
    }
}
