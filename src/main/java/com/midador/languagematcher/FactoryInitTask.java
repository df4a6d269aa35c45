package com.midador.languagematcher;

import android.util.Log;

import org.webrtc.PeerConnectionFactory;

/**
 * Builds the shared factory on first use, then the primary connection with a data channel. Message
 * 13 is sent only after that connection exists.
 */
class FactoryInitTask implements Runnable {
    final BTRtcActivity activity;

    FactoryInitTask(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.session2.peerFactory == null) {
            // If initialisation fails, message 14 is sent and no client is created.
            if (!PeerConnectionFactory.initializeAndroidGlobals(activity,true,false,null)) {
                Log.e("RtcAct","Error at initializeAndroidGlobals");
                activity.sendMessage(14);
                return;
            }
            activity.session2.sessionHandle = activity.session2.sessionHandle;
            activity.session2.peerFactory = new PeerConnectionFactory();
        }
        activity.session2.localPeer = new PeerConnectionClient(activity, 1, activity.session2.sessionHandle, activity.session2.modernPath, activity.sessionListener);
        activity.session2.localPeer.createConnection(activity.session2.peerFactory, activity.session2.outgoingQueue, activity.session2.pendingMessages, true);
        activity.sendMessage(13);
    }
}
