/*
 * Dispatches broadcast intents to the call activity by action. The main-adapter reset and
 * rate-result actions are handled whenever they arrive. Every other action requires an active
 * session handle. All of these except signal-deny also require the intent's ses_handle extra to
 * equal that handle, and the action is then passed to the current call state as a fixed command
 * number.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.NoopReceiver;

class IntentActionReceiver extends NoopReceiver {
    final BTRtcActivity activity;

    IntentActionReceiver(BTRtcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Intents without an action are ignored entirely.
        if (intentAction != null) {
            if (intentAction.equals("com.midador.languagematcher.intent.action.BRESETMAINADAPTER")) {
                // Updates the current peer's entry with -1; this happens even when no session is
                // active.
                activity.updateEntry(activity.peer.personId,-1L);
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDREQRATE")) {
                activity.handleRateResult(intent);
            }

            // Without a session handle no call action applies, so the signal and request actions
            // below are ignored.
            if (activity.callSession.sessionHandle == null) {
                return;
            }

            // Deny is matched through isHandleInSession rather than the exact ses_handle
            // comparison below, and it returns before that comparison.
            if (intentAction.equals("com.midador.languagematcher.intent.action.CMDSIGNALDENY")) {
                if (activity.isHandleInSession(intent) && activity.callState != null) {
                    activity.callState.handleCommand(202,intent);
                }
                return;
            }
            // A broadcast for another session, or one with no ses_handle extra, stops here, since
            // equals(null) is false.
            if (!activity.callSession.sessionHandle.equals(intent.getStringExtra("ses_handle"))) {
                return;
            }
            if (intentAction.equals("com.midador.languagematcher.intent.action.SIGNALBYESS")) {
                if (activity.callState != null) {
                    // The reason extra is parsed as a decimal index and mapped to a hangup code. A
                    // missing or non-numeric reason makes Integer.valueOf throw
                    // NumberFormatException.
                    activity.callState.hangup(AppUtils.mapIndexToCode(Integer.valueOf(intent.getStringExtra("reason")).intValue()));
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDSIGNALANSWER")) {
                // Each remaining action maps to one command number for handleCommand: answer 201,
                // SDP 203, initiate 110, calling 111, request answer 109, send-to-channel 113 and
                // push SDP 114. Each is skipped when there is no call state.
                if (activity.callState != null) {
                    activity.callState.handleCommand(201,intent);
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDSIGNALSDP")) {
                if (activity.callState != null) {
                    activity.callState.handleCommand(203,intent);
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDREQINITIATE")) {
                if (activity.callState != null) {
                    activity.callState.handleCommand(110,intent);
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDREQCALLING")) {
                if (activity.callState != null) {
                    activity.callState.handleCommand(111,intent);
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDREQANSWER")) {
                if (activity.callState != null) {
                    activity.callState.handleCommand(109,intent);
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDREQSENDTOGAECH")) {
                if (activity.callState != null) {
                    activity.callState.handleCommand(113,intent);
                }
            } else if (intentAction.equals("com.midador.languagematcher.intent.action.CMDREQPUSHSDP") && activity.callState != null) {
                activity.callState.handleCommand(114,intent);
            }
        }
    }
}
