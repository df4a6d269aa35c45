/*
 * Delivers messages to the incoming-call activity through a weak reference, so queued messages do
 * not keep a destroyed activity alive. Messages that arrive after the activity is collected are
 * dropped.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class IncomingHandler extends Handler {
    private final WeakReference incomingRef;

    public IncomingHandler(Activity activity) {
        incomingRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        BTIncoming activity = (BTIncoming) incomingRef.get();

        if (activity == null)
            return;
        activity.handleMessage(msg);
    }
}
