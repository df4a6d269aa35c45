/*
 * Handles a delete tap on a friend row by asking for confirmation. The deletion itself happens
 * only after the user confirms.
 */
package com.midador.languagematcher;

import com.midador.core.RateRecord;

class FriendDeleteListener implements com.midador.adapters.FriendDeleteListener {
    final BTFriendActivity activity;

    FriendDeleteListener(BTFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDelete(int position) {
        RateRecord record = (RateRecord) activity.friendAdapter.getItem(position);
        String name = record.name;
        // A missing name is shown as empty text in the prompt rather than as the word null.
        if (name == null) {
            name = "";
        }
        activity.showConfirmDialog(R.string.delete, activity.getString(R.string.delete_nice_one_xx, new Object[]{
            name
        }), new FriendDeleteConfirmListener(this, record));
    }
}
