package com.midador.languagematcher;

/**
 * Reuses the factory that FactoryInitTask built, so it must run after that task. This connection
 * has no data channel.
 */
class SecondaryConnectionTask implements Runnable {
    final BTRtcActivity activity;

    SecondaryConnectionTask(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.session2.remotePeer = new PeerConnectionClient(activity, 2, activity.session2.sessionHandle, activity.session2.modernPath, activity.sessionListener);
        activity.session2.remotePeer.createConnection(activity.session2.peerFactory, activity.session2.outgoingQueue, activity.session2.pendingMessages, false);
        activity.sendMessage(13);
    }
}
