/*
 * Builds the first peer connection for the call session, with a data channel, and creates the
 * shared PeerConnectionFactory first if the session has none. On success it posts message 13. If
 * initializeAndroidGlobals fails, it posts 14 and creates nothing.
 */
package com.midador.languagematcher;

import android.util.Log;

import org.webrtc.PeerConnectionFactory;

class FactoryInitTask implements Runnable {
    final BTRtcActivity activity;

    FactoryInitTask(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The factory is created once and kept on the session, where SecondaryConnectionTask
        // reuses it for pc2.
        if (activity.callSession.peerFactory == null) {
            if (!PeerConnectionFactory.initializeAndroidGlobals(activity,true,false,null)) {
                Log.e("RtcAct","Error at initializeAndroidGlobals");
                activity.sendMessage(14);
                return;
            }
            activity.callSession.peerFactory = new PeerConnectionFactory();
        }
        activity.callSession.pc1 = new PeerConnectionClient(activity, 1, activity.callSession.sessionHandle, activity.callSession.initiator, activity.sessionListener);
        // Passing true asks for the data channel; pc2 is built with false.
        activity.callSession.pc1.createConnection(activity.callSession.peerFactory, activity.callSession.iceServers, activity.callSession.optionalConstraints, true);
        activity.sendMessage(13);
    }
}
