/*
 * Routes broadcasts to the friend screen by action: a delete-friend response, a member-request
 * response, or a main adapter reset that refreshes the list. Intents with no action, an empty
 * action or an unknown action are ignored.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;

import com.midador.core.NoopReceiver;

class FriendReceiver extends NoopReceiver {
    final BTFriendActivity activity;

    FriendReceiver(BTFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || action.length() == 0) return;
        if (action.equals("com.midador.languagematcher.intent.action.CMDREQDELFRIEND"))
            activity.handleResult(intent);
        else if (action.equals("com.midador.languagematcher.intent.action.CMDREQMEMBER"))
            activity.handleCallResult(intent);
        else if (action.equals("com.midador.languagematcher.intent.action.BRESETMAINADAPTER"))
            activity.refreshList();
    }
}
