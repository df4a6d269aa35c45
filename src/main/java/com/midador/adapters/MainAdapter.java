/*
 * Binds the active contacts query of MidadorDbHelper to row_main rows showing each person's
 * details, languages and the time of their latest session. refresh closes the old cursor, runs the
 * query again, records the current time as the reference for relative times and clears the
 * language-name caches. close releases the cursor so getCount returns zero. getView reads each row
 * as a CallRow by position and fills a recycled or newly inflated row. Language names are looked
 * up once per person until the next refresh.
 */
package com.midador.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.CallRow;
import com.midador.languagematcher.R;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;

import java.util.HashMap;

public class MainAdapter extends BaseAdapter {

    private MidadorDbHelper dataSource;
    private Cursor cursor;
    /**
     * Scratch builder handed to LanguageUtils on every cache miss.
     */
    private StringBuilder buffer = new StringBuilder();
    /**
     * Keyed by person id; refresh clears both caches so changed languages are looked up again.
     */
    private HashMap nativeLangCache = new HashMap();
    private HashMap targetLangCache = new HashMap();
    private int currentYear = AppUtils.currentYear();
    /**
     * Set only in refresh, so the times shown measure from the last refresh rather than from when
     * a row is drawn.
     */
    private long referenceTime;

    public MainAdapter(MidadorDbHelper dataSource) {
        this.dataSource = dataSource;
        refresh();
    }

    /**
     * Returns the cached name for personId, or else builds it from code and caches it, so later
     * binds for that person skip LanguageUtils.
     */
    private String getLanguageName(Context context, String personId, String code, HashMap cache) {
        String languageName = (String) cache.get(personId);
        if (languageName == null) {
            languageName = LanguageUtils.getLanguageNames(context, code, buffer);
            cache.put(personId, languageName);
        }
        return languageName;
    }

    public void refresh() {
        if (cursor != null) {
            cursor.close();
        }
        cursor = dataSource.queryActiveContacts();
        referenceTime = System.currentTimeMillis();
        nativeLangCache.clear();
        targetLangCache.clear();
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
        return dataSource.readPersonAt(cursor, i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the row id from the cursor rather than the position.
        return dataSource.getRowIdAt(cursor, i);
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        MainViewHolder mh;
        if (row == null) {
            mh = new MainViewHolder();
            row = LayoutInflater.from(context)
                    .inflate(R.layout.row_main, viewGroup, false);
            mh.personLayout = row.findViewById(R.id.layout_person);
            mh.sexIcon = (ImageView) row.findViewById(R.id.iv_sex);
            mh.flagIcon = (ImageView) row.findViewById(R.id.iv_flag);
            mh.ageText = (TextView) row.findViewById(R.id.tv_age);
            mh.nameText = (TextView) row.findViewById(R.id.tv_screen_name);
            mh.greetingText = (TextView) row.findViewById(R.id.tv_greeting);
            mh.nativeLangText = (TextView) row.findViewById(R.id.tv_native_lang);
            mh.targetLangText = (TextView) row.findViewById(R.id.tv_target_lang);
            mh.timeText = (TextView) row.findViewById(R.id.tv_timeinfo);
            row.setTag(mh);
        } else {
            mh = (MainViewHolder) row.getTag();
        }
        CallRow personRow = (CallRow) getItem(i);
        if (personRow != null) {
            int age = currentYear - personRow.yearOfBirth;
            // Background color follows sex, and the icon follows rate type.
            mh.personLayout.setBackgroundColor(AppUtils.getBackgroundColor(personRow.sex));
            mh.sexIcon.setImageResource(AppUtils.getPersonIcon(personRow.rateType));
            mh.flagIcon.setImageResource(CountryUtils.getCountryFlag(
                  viewGroup.getContext(), personRow.country));
            mh.ageText.setText(String.valueOf(age));
            mh.nameText.setText(personRow.screenName);
            // Visibility is set both ways because a recycled row may arrive with the greeting
            // hidden or shown.
            if (!AppUtils.isNullOrEmpty(personRow.greeting)) {
                mh.greetingText.setText(personRow.greeting);
                mh.greetingText.setVisibility(View.VISIBLE);
            } else {
                mh.greetingText.setVisibility(View.GONE);
            }
            mh.nativeLangText.setText(
                    getLanguageName(viewGroup.getContext(), personRow.personId, personRow.nativeLanguages, nativeLangCache));
            mh.targetLangText.setText(
                    getLanguageName(viewGroup.getContext(), personRow.personId, personRow.targetLanguages, targetLangCache));
            // latestTs, converted with Long.valueOf, is formatted by AppUtils relative to
            // referenceTime.
            long sessionTime = Long.valueOf(personRow.latestTs);
            mh.timeText.setText(
                    AppUtils.formatRelativeTime(context, referenceTime, sessionTime));
        }
        return row;
    }
}
