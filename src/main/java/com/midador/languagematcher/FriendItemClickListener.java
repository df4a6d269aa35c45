/*
 * Opens a friend from the friend list. If the friend is in the local person table, the RTC screen
 * opens for that row, and the stored rate name is refreshed first when the person's name has
 * changed. Otherwise a call request is sent for the friend's person id.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.midador.core.PersonName;
import com.midador.core.RateRecord;

class FriendItemClickListener implements AdapterView.OnItemClickListener {
    final BTFriendActivity activity;

    FriendItemClickListener(BTFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Ignores clicks while the adapter is empty.
        if (activity.friendAdapter.getCount() > 0) {
            Intent intent = new Intent(activity.getApplicationContext(), BTRtcActivity.class);
            RateRecord rateRecord = (RateRecord) activity.friendAdapter.getItem(position);
            PersonName person = activity.dbHelper.getPersonNameById(rateRecord.personId);
            if (person != null) {
                // Only a non-null name that differs overwrites the rate record's name, so a null
                // person name never erases it.
                if ((person.name != null) && (!person.name.equals(rateRecord.name))) {
                    activity.dbHelper.updateRateName(rateRecord.rowId, person.name);
                }
                intent.putExtra("rowid", person.rowId);
                intent.putExtra("ltag", 1);
                activity.startActivity(intent);
            } else {
                activity.callFriend(rateRecord.personId);
            }
        }
    }
}
