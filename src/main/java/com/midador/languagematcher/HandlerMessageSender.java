/*
 * Forwards each message it receives to the activity's messageHandler, and drops it while that
 * handler is null.
 */
package com.midador.languagematcher;

import android.os.Message;

import com.midador.core.MessageListener;

class HandlerMessageSender implements MessageListener {
    final BTRtcActivity activity;

    HandlerMessageSender(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(Message msg) {
        if (activity.messageHandler != null) {
            activity.messageHandler.sendMessage(msg);
        }
    }
}
