/*
 * Binds kind-2 session rows from MidadorDbHelper to row_alerting views, reading each row from an
 * open cursor by position. refresh closes the old cursor, queries sessions from startTime onward
 * and clears the per-person language caches. close releases the cursor, so getCount falls back to
 * zero. Each bound row is checked against the alerts list of CallRecord objects to choose between
 * a running timer with a green button and a missed state. Elapsed time is measured from the value
 * set through setReferenceTime, and binding a row also reports it to the AlertListener.
 */
package com.midador.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.core.AppPreferences;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.CallRow;
import com.midador.languagematcher.CallRecord;
import com.midador.languagematcher.R;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lists kind-2 sessions from startTime on; a row whose session id appears in alerts shows
 * elapsed time and a green answer button, any other row shows "missed".
 */
public class AlertingAdapter extends BaseAdapter {

    /**
     * Called from getView every time a row with data is bound, not from a click.
     */
    AlertListener alertListener;
    private MidadorDbHelper dataSource;
    private Cursor cursor;
    /**
     * Scratch builder shared by every LanguageUtils call this adapter makes.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Language names are keyed by person id rather than by language code. refresh empties both
     * caches, so a person whose languages changed is looked up again.
     */
    private HashMap nativeLangCache = new HashMap();
    private HashMap targetLangCache = new HashMap();
    private AppPreferences prefs;
    /**
     * Fixed when the adapter is built and not updated by refresh, so ages are computed against
     * that year.
     */
    private int currentYear = AppUtils.currentYear();
    /**
     * Stays zero until setReferenceTime is called.
     */
    private long referenceTime;
    private long startTime;
    /**
     * The adapter keeps the caller's list itself and reads it on every bind, so changes the caller
     * makes show on the next bind.
     */
    private ArrayList alerts;

    public AlertingAdapter(
            MidadorDbHelper dataSource,
            AppPreferences prefs,
            long startTime,
            ArrayList alerts,
            AlertListener alertListener) {
        this.dataSource = dataSource;
        this.prefs = prefs;
        this.startTime = startTime;
        this.alerts = alerts;
        this.alertListener = alertListener;
        refresh();
    }

    /**
     * Swaps in a fresh cursor without calling notifyDataSetChanged; the old cursor is closed first
     * so it is not left open.
     */
    public void refresh() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dataSource.querySessionsByKind(2, startTime);
        nativeLangCache.clear();
        targetLangCache.clear();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Elapsed time in an answered row is referenceTime minus the matching alert's inviteTime.
     */
    public void setReferenceTime(long referenceTime) {
        this.referenceTime = referenceTime;
    }

    @Override
    public int getCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        // Moves the cursor to position i through MidadorDbHelper and returns a CallRow. getView
        // treats a null result as an empty row and leaves the recycled views as they were.
        return dataSource.readSummaryAt(cursor, i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Returns the cached name for personId, or builds it from code with LanguageUtils and caches
     * it. Native and target names use separate caches, so the same person id can hold a different
     * name in each.
     */
    private String getLanguageName(Context context, String personId, String code, HashMap cache) {
        String languageName = (String) cache.get(personId);
        if (languageName == null) {
            languageName = LanguageUtils.getLanguageNames(context, code, buffer);
            cache.put(personId, languageName);
        }
        return languageName;
    }

    // returns -1 when no alert matches the session
    private long findInviteTime(long sessionId) {
        // Linear scan; the first alert with a matching id supplies its inviteTime.
        long result = -1L;
        Iterator iterator = alerts.iterator();
        while (iterator.hasNext()) {
            CallRecord callRecord = (CallRecord) iterator.next();
            if (callRecord.rowId == sessionId) {
                result = callRecord.inviteTime;
                break;
            }
        }
        return result;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        AlertingViewHolder mh;
        // Inflates the row and finds its views only for a new row; a recycled row reuses the
        // holder stored under the tag_holder key.
        if (row == null) {
            mh = new AlertingViewHolder();
            row = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_alerting, viewGroup, false);
            mh.sexIcon = (ImageView) row.findViewById(R.id.iv_sex);
            mh.flagIcon = (ImageView) row.findViewById(R.id.iv_flag);
            mh.ageText = (TextView) row.findViewById(R.id.tv_age);
            mh.nameText = (TextView) row.findViewById(R.id.tv_screen_name);
            mh.greetingText = (TextView) row.findViewById(R.id.tv_greeting);
            mh.nativeLangText = (TextView) row.findViewById(R.id.tv_native_lang);
            mh.targetLangText = (TextView) row.findViewById(R.id.tv_target_lang);
            mh.timerText = (TextView) row.findViewById(R.id.tv_timer);
            mh.answerButton = (TextView) row.findViewById(R.id.tv_answer);
            mh.answerButton.setTypeface(prefs.font);
            row.setTag(R.id.tag_holder, mh);
        } else {
            mh = (AlertingViewHolder) row.getTag(R.id.tag_holder);
        }
        CallRow personRow = (CallRow) getItem(i);
        if (personRow != null) {
            // Runs on every bind, including re-binds while scrolling, so the listener can see the
            // same session many times.
            alertListener.onAnswer(
                    personRow.rowId, personRow.personId, personRow.screenName, personRow.rateType);
            // The answer button carries the session row id as a string under tag_rowid, so
            // whatever handles its clicks can tell which session it belongs to.
            mh.answerButton.setTag(R.id.tag_rowid, String.valueOf(personRow.rowId));
            long inviteTime = findInviteTime(personRow.rowId);
            // Only a positive invite time counts as answered; the -1 from findInviteTime and 0 both
            // show "missed".
            if (inviteTime > 0) {
                // Example: referenceTime 125000 ms after inviteTime gives 125 seconds.
                int elapsedSecs = (int) (referenceTime - inviteTime) / 1000;
                mh.timerText.setText(AppUtils.formatMinutesSeconds(elapsedSecs));
                mh.answerButton.setTextColor(Color.WHITE);
                mh.answerButton.setBackgroundResource(R.drawable.selector_green_button);
            } else {
                mh.timerText.setText(R.string.missed);
                mh.answerButton.setTextColor(Color.LTGRAY);
                mh.answerButton.setBackgroundResource(R.drawable.selector_disabled_button);
            }
            // Rate type chooses the person icon, and sex chooses the accent color behind it.
            mh.sexIcon.setImageResource(AppUtils.getPersonIcon(personRow.rateType));
            mh.sexIcon.setBackgroundColor(AppUtils.getAccentColor(personRow.sex));
            mh.flagIcon.setImageResource(CountryUtils.getCountryFlag(
                    viewGroup.getContext(), personRow.country));
            // Age is currentYear minus yearOfBirth; for example, a birth year 30 before
            // currentYear shows 30.
            mh.ageText.setText(String.valueOf(currentYear - personRow.yearOfBirth));
            mh.nameText.setText(personRow.screenName);
            mh.nativeLangText.setText(
                    getLanguageName(viewGroup.getContext(), personRow.personId, personRow.nativeLanguages, nativeLangCache));
            mh.targetLangText.setText(
                    getLanguageName(viewGroup.getContext(), personRow.personId, personRow.targetLanguages, targetLangCache));
            // Visibility is set both ways because a recycled row may arrive with the greeting
            // hidden or shown.
            if (AppUtils.isNullOrEmpty(personRow.greeting)) {
                mh.greetingText.setVisibility(View.GONE);
            } else {
                mh.greetingText.setVisibility(View.VISIBLE);
                mh.greetingText.setText(personRow.greeting);
            }
        }
        return row;
    }
}
