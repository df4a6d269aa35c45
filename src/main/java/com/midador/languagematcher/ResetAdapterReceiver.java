/*
 * Receiver bound to the call history screen that calls its clearHistory for one action.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;

import com.midador.core.NoopReceiver;

/**
 * Reloads the call history when the reset broadcast (BRESETMAINADAPTER) arrives.
 */
class ResetAdapterReceiver extends NoopReceiver {
    final BTCallLogActivity activity;

    ResetAdapterReceiver(BTCallLogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing on the constant means a null action is ignored rather than throwing.
        if ("com.midador.languagematcher.intent.action.BRESETMAINADAPTER".equals(intent.getAction()))
            activity.clearHistory();
    }
}
