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
        activity.session2.secondaryClient = new PeerConnectionClient(activity, 2, activity.session2.sessionHandle, activity.session2.initiator, activity.sessionListener);
        activity.session2.secondaryClient.createConnection(activity.session2.factory, activity.session2.pendingCandidates, activity.session2.optionalPairs, false);
        activity.sendMessage(13);
    }
}
