/*
 * Turns a delete-icon click into FriendDeleteListener.onDelete, passing the row position parsed
 * from the icon's tag_position tag.
 */
package com.midador.adapters;

import android.view.View;

import com.midador.languagematcher.R;

class FriendClickListener implements View.OnClickListener {
    final FriendAdapter adapter;

    FriendClickListener(FriendAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        String tag = (String) v.getTag(R.id.tag_position);
        int index = Integer.valueOf(tag);
        adapter.friendListener.onDelete(index);
    }
}
