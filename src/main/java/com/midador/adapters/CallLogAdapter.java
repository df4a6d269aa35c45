/*
 * Binds the latest session per person from MidadorDbHelper to row_callog rows and tracks one
 * checkbox choice per row in a byte array. refresh replaces the cursor, stamps the time that all
 * relative times are measured against, and resets selections to match the new row count.
 * CallLogClickListener, shared by every row's checkbox, writes into selections and forwards the
 * array to the SelectionListener. getView reads the array back to restore each recycled checkbox.
 * close releases the cursor, after which getCount returns zero.
 */
package com.midador.adapters;

import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.CallRow;
import com.midador.languagematcher.R;
import com.midador.locale.CountryUtils;

public class CallLogAdapter extends BaseAdapter {

    SelectionListener selectionListener;
    private MidadorDbHelper dataSource;
    private Cursor cursor;
    /**
     * Serves as "now" for every row's relative time until the next refresh, so the displayed spans
     * do not advance on their own.
     */
    private long lastRefreshTime;
    private int currentYear = AppUtils.currentYear();

    /**
     * One entry per cursor row, 1 for checked and 0 otherwise, and null when the cursor has no
     * rows. It is package-visible so CallLogClickListener can write it.
     */
    byte[] selections;
    private View.OnClickListener clickListener = new CallLogClickListener(this);

    public CallLogAdapter(MidadorDbHelper dataSource, SelectionListener selectionListener) {
        this.dataSource = dataSource;
        this.selectionListener = selectionListener;
        refresh();
    }

    public String getPersonIdAt(int i) {
        return dataSource.getPersonIdAt(cursor, i);
    }

    public void refresh() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dataSource.queryLatestSessionPerPerson();
        lastRefreshTime = System.currentTimeMillis();
        resetSelections();
    }

    /**
     * Allocates a new array only when the row count changed; otherwise it zeros the existing one
     * in place. For example, 3 rows then 3 rows keeps the same array, so a reference from
     * getSelections sees the cleared values. Going from 3 rows to 4 replaces the array, and an
     * older reference no longer tracks the adapter.
     */
    private void resetSelections() {
        int currentSize = (selections == null) ? 0 : selections.length;
        int count = cursor.getCount();
        if (currentSize != count) {
            if (count > 0) {
                selections = new byte[count];
            } else {
                selections = null;
            }
        }
        if (selections != null) {
            for (int i = 0; i < selections.length; i++) {
                selections[i] = 0;
            }
        }
    }

    /**
     * Returns the live array, not a copy, or null when there are no rows.
     */
    public byte[] getSelections() {
        return selections;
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

    /**
     * Kind 0 picks the ic_mo pair and any other kind picks the ic_mt pair. A positive answer picks
     * the plain icon, and zero or negative picks the _x one; for example, kind 1 with answer 0
     * gives ic_mt_x.
     */
    private void setKindIcon(ImageView imageView, int kind, long answer) {
        if (kind == 0) {
            imageView.setImageResource((answer > 0) ? R.drawable.ic_mo : R.drawable.ic_mo_x);
        } else {
            imageView.setImageResource((answer > 0) ? R.drawable.ic_mt : R.drawable.ic_mt_x);
        }
    }

    @Override
    public Object getItem(int i) {
        return dataSource.readPersonBasicAt(cursor, i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the row id from the cursor rather than the position.
        return dataSource.getRowIdAt(cursor, i);
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        CallLogViewHolder mh;
        if (row == null) {
            mh = new CallLogViewHolder();
            row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_callog, viewGroup, false);
            mh.personLayout = row.findViewById(R.id.layout_person);
            mh.kindIcon = (ImageView) row.findViewById(R.id.iv_kind);
            mh.sexIcon = (ImageView) row.findViewById(R.id.iv_sex);
            mh.flagIcon = (ImageView) row.findViewById(R.id.iv_flag);
            mh.ageText = (TextView) row.findViewById(R.id.tv_age);
            mh.nameText = (TextView) row.findViewById(R.id.tv_screen_name);
            mh.timeText = (TextView) row.findViewById(R.id.tv_timeinfo);
            mh.checkBox = (CheckBox) row.findViewById(R.id.cb_select);
            // One shared listener is attached once at inflation; the row position travels in the
            // checkbox tag instead.
            mh.checkBox.setOnClickListener(clickListener);
            row.setTag(mh);
        } else {
            mh = (CallLogViewHolder) row.getTag();
        }
        // Set on every bind because a recycled checkbox may have served another position.
        mh.checkBox.setTag(R.id.tag_position, String.valueOf(i));
        CallRow personRow = (CallRow) getItem(i);
        if (personRow != null) {
            int age = currentYear - personRow.yearOfBirth;
            mh.personLayout.setBackgroundColor(AppUtils.getBackgroundColor(personRow.sex));
            mh.sexIcon.setImageResource(AppUtils.getPersonIcon(personRow.rateType));
            mh.flagIcon.setImageResource(CountryUtils.getCountryFlag(
                    viewGroup.getContext(), personRow.country));
            mh.ageText.setText(String.valueOf(age));
            mh.nameText.setText(personRow.screenName);
            long sessionTime = personRow.firstTs;
            // secondTs is passed as the answer value, so a positive secondTs shows the plain icon.
            setKindIcon(mh.kindIcon, personRow.kind, personRow.secondTs);
            // Span from the session's firstTs to lastRefreshTime at second resolution, with a
            // numeric format wherever a date is shown.
            CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(
                    sessionTime,
                    lastRefreshTime,
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_NUMERIC_DATE);
            mh.timeText.setText(timeSpan);
            // Restores the checked state from selections, so a tick does not follow its recycled
            // view to another row.
            mh.checkBox.setChecked(selections[i] == 1);
        }
        return row;
    }
}
