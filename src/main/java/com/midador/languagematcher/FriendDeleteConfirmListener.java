/*
 * Runs once the user confirms a friend deletion, and passes the friend's person id to the friend
 * screen reached through the delete listener that created it.
 */
package com.midador.languagematcher;

import com.midador.core.RateRecord;

class FriendDeleteConfirmListener implements ConfirmAction 
{
    final FriendDeleteListener listener;
    final RateRecord friend;

    FriendDeleteConfirmListener(FriendDeleteListener listener, RateRecord friend) {
        this.listener = listener;
        this.friend = friend;
    }

    @Override
    public void onConfirm() {
        listener.activity.deleteFriend(friend.personId);
    }
}
