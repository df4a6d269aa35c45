/*
 * Handles broadcasts for the incoming-call screen. A session bye marks that session ended. A
 * close-popup request marks the alert handled, rejects the other calls and closes the screen. A
 * volume change restarts ringing or vibration while the alert is still unhandled.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.midador.core.NoopReceiver;

class IncomingReceiver extends NoopReceiver {
    final BTIncoming incoming;

    IncomingReceiver(BTIncoming activity) {
        incoming = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if (action.equals("com.midador.languagematcher.intent.action.SIGNALBYESS")) {
                // The handle is null if the extra is missing, and it is passed on as is.
                String sessionHandle = intent.getStringExtra("ses_handle");
                incoming.markCallEnded(sessionHandle);
                // When the last active call ends, ringing stops and the keep-screen-on flag is cleared.
                if (incoming.countActiveCalls() == 0) {
                    incoming.stopRinging();
                    incoming.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else if (action.equals("com.midador.languagematcher.intent.action.LCLOSEALERTPOPUP")) {
                // Setting handled first stops later volume-change broadcasts from restarting the
                // ringer.
                incoming.handled = true;
                // The reason defaults to 1 when the extra is absent.
                incoming.rejectOtherCalls(intent.getIntExtra("reason", 1), -1L);
                incoming.finish();
            } else if (action.equals("android.media.VOLUME_CHANGED_ACTION") && !incoming.handled) {
                incoming.playRingerOrVibrate();
            }
        }
    }
}
