/*
 * Reacts to phone call state for the incoming-call screen. When another call rings, this screen's
 * ringer stops. Going off-hook stops the ringer, rejects the other calls with reason 3 and marks
 * the call ended with a null session handle.
 */
package com.midador.languagematcher;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener {
    final BTIncoming incoming;

    CallStateListener(BTIncoming activity) {
        incoming = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                incoming.stopRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                incoming.stopRinging();
                incoming.rejectOtherCalls(3, -1L);
                incoming.markCallEnded(null);
                break;
            default:
                break;
        }
    }
}
