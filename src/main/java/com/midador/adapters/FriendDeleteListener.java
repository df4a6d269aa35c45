/*
 * Told the list position whose delete icon was clicked in FriendAdapter.
 */
package com.midador.adapters;

public interface FriendDeleteListener {
    void onDelete(int position);
}
