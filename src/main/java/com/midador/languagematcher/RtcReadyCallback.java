/*
 * When the RTC screen's callback reports failure, it posts message 28 to the activity's handler to
 * run ten seconds later.
 */
package com.midador.languagematcher;

import com.midador.core.Callback;

class RtcReadyCallback implements Callback {
    final BTRtcActivity activity;

    RtcReadyCallback(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailed() {
        activity.messageHandler.sendEmptyMessageDelayed(28, 10000L);
    }
}
