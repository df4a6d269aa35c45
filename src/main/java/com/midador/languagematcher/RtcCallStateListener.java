/*
 * Reacts to the phone ringing while a session handle is set. A connected call is put on hold
 * unless its call state already logs as SSOnHold, and an unconnected call that has a first peer
 * connection is hung up with code 3. Other phone states are ignored.
 */
package com.midador.languagematcher;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class RtcCallStateListener extends PhoneStateListener {
    final BTRtcActivity activity;

    RtcCallStateListener(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (activity.callSession.sessionHandle != null && activity.callSession.sessionHandle.length() != 0) {
                    if (activity.callSession.connected) {
                        // The cast requires every connected call state other than SSOnHold to be a
                        // ConnectedState.
                        if (!activity.callState.getLogTag().equals("SSOnHold")) {
                            ((ConnectedState) activity.callState).requestHold(true);
                        }
                        break;
                    }
                    if (activity.callSession.pc1 != null) {
                        activity.callState.hangup(3);
                    }
                }
                break;
            default:
                break;
        }
    }
}
