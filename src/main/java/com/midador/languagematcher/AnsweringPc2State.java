/*
 * Answers over the existing pc1 channel instead of the service: start pushes ready_pc straight
 * through callSession.pc1, and flushQueue sends each drained batch the same way, one at a time
 * while awaitingReply is false. Any failed send hangs up with reason 5, and onReset hands over to
 * a fresh ConnectedState.
 */
package com.midador.languagematcher;

import android.os.Message;

/**
 * ConnectedState variant that sends ready_pc and signals over callSession.pc1. Every message
 * posts 1012 after 100 ms.
 */
public class AnsweringPc2State extends ConnectedState {
    public AnsweringPc2State(BTRtcActivity activity) {
        super(activity);

        logTag = "SSPAnsweringPc2";
    }

    @Override
    protected void onMessage(Message message) {
        activity.sendMessageDelayed(1012, 100L);
    }

    @Override
    public void start() {
        String query = "[{\"type\":\"ready_pc\",\"ses_handle\":\"" + activity.callSession.sessionHandle + "\"}]";
        // Sending ready_pc does not set awaitingReply, so flushQueue may send a batch right after
        // it.
        if (!activity.callSession.pc1.sendText(query, false)) {
            hangup(5);
            awaitingReply = false;
        }
    }

    @Override
    protected void flushQueue() {
        if (!awaitingReply) {
            lastBatch = drainQueue(false);
            if (lastBatch != null) {
                if (activity.callSession.pc1.sendText(lastBatch, true)) {
                    awaitingReply = true;
                } else {
                    awaitingReply = false;
                    hangup(5);
                }
            }
        }
    }

    @Override
    protected void onReset() {
        activity.callState = new ConnectedState(activity);
        activity.callState.start();
    }
}
