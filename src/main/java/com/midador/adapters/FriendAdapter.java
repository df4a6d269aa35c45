/*
 * Binds rate records of type 1 from MidadorDbHelper to row_frnd rows, each with a delete icon.
 * Every row's delete icon shares one FriendClickListener. getView stores the row position in the
 * icon's tag, and the listener hands that position to the FriendDeleteListener. refresh closes the
 * old cursor and runs the query again, and close releases it so getCount returns zero.
 */
package com.midador.adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.RateRecord;
import com.midador.languagematcher.R;
import com.midador.locale.CountryUtils;

public class FriendAdapter extends BaseAdapter {

    /**
     * Receives list positions rather than record ids.
     */
    FriendDeleteListener friendListener;
    private MidadorDbHelper dataSource;
    private Cursor cursor;
    private int currentYear = AppUtils.currentYear();

    private View.OnClickListener clickListener = new FriendClickListener(this);

    public FriendAdapter(MidadorDbHelper dataSource, FriendDeleteListener friendListener) {
        this.dataSource = dataSource;
        this.friendListener = friendListener;
        refresh();
    }

    public void refresh() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dataSource.queryRatesByType(1);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public int getCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        // Reads the RateRecord at position i from the current cursor; getView skips a null result.
        return dataSource.readRateAt(cursor, i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id names whatever record sits at that position
        // after a refresh.
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        FriendViewHolder mh;
        if (row == null) {
            mh = new FriendViewHolder();
            row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_frnd, viewGroup, false);
            mh.personLayout = row.findViewById(R.id.layout_person);
            mh.sexIcon = (ImageView) row.findViewById(R.id.iv_sex);
            mh.flagIcon = (ImageView) row.findViewById(R.id.iv_flag);
            mh.ageText = (TextView) row.findViewById(R.id.tv_age);
            mh.nameText = (TextView) row.findViewById(R.id.tv_screen_name);
            mh.deleteIcon = (ImageView) row.findViewById(R.id.iv_delete);
            mh.deleteIcon.setOnClickListener(clickListener);
            row.setTag(mh);
        } else {
            mh = (FriendViewHolder) row.getTag();
        }
        // Rewritten on every bind, since a recycled delete icon may have shown another position.
        mh.deleteIcon.setTag(R.id.tag_position, String.valueOf(i));
        RateRecord personRate = (RateRecord) getItem(i);
        if (personRate != null) {
            // Age is currentYear minus yearOfBirth, and currentYear is fixed when the adapter is
            // built.
            int age = currentYear - personRate.yearOfBirth;
            mh.personLayout.setBackgroundColor(AppUtils.getBackgroundColor(personRate.sex));
            // Rate type 0 is passed for every record, so all friend rows get the same person icon.
            mh.sexIcon.setImageResource(AppUtils.getPersonIcon(0));
            mh.flagIcon.setImageResource(CountryUtils.getCountryFlag(
                    viewGroup.getContext(), personRate.country));
            mh.ageText.setText(String.valueOf(age));
            mh.nameText.setText(personRate.name);
        }
        return row;
    }
}
