/*
 * Shows a list of language strings, each with a checkbox, and keeps which are checked in a byte
 * array indexed like the languages array. The constructor marks the languages found in
 * selectedLanguages. After that, LanguageCheckClickListener, shared by all rows, updates checked
 * and checkedCount, and getView reads checked back when rows are recycled. getSelectedLanguages
 * and firstCheckedIndex read the result.
 */
package com.midador.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.midador.languagematcher.R;

import java.util.ArrayList;
import java.util.Iterator;

public class LanguageCheckAdapter extends BaseAdapter {

    /**
     * Starts at selectedLanguages.size() rather than at the number of matches, so an entry missing
     * from languages, or listed twice, still counts toward it.
     */
    int checkedCount;

    byte[] checked;
    private String[] languages;

    private View.OnClickListener checkListener = new LanguageCheckClickListener(this);

    private LanguageLabelFormatter labelFormatter;
    private ArrayList selectedLanguages;

    public LanguageCheckAdapter(
            String[] languages,
            ArrayList selectedLanguages,
            LanguageLabelFormatter labelFormatter) {
        this.languages = languages;
        this.labelFormatter = labelFormatter;
        this.selectedLanguages = selectedLanguages;
        // Every entry starts at 0. A selected string marks each position holding an equal string,
        // so duplicates in languages are all checked.
        checked = new byte[languages.length];
        if (selectedLanguages != null) {
            checkedCount = selectedLanguages.size();
            Iterator iterator = selectedLanguages.iterator();
            while (iterator.hasNext()) {
                String selectedLanguage = (String) iterator.next();
                for (int i = 0; i < languages.length; i++) {
                    if (selectedLanguage.equals(languages[i])) {
                        checked[i] = 1;
                    }
                }
            }
        }
    }

    /**
     * Returns the lowest checked position, or -1 when checkedCount is zero or nothing is marked;
     * for example, checked {0, 1, 1} gives 1.
     */
    public int firstCheckedIndex() {
        int index = -1;
        if (checkedCount > 0) {
            for (int i = 0; i < checked.length; i++) {
                if (checked[i] == 1) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Builds a new list in languages order, not in the order of the list given to the constructor.
     * For example, languages {a, b, c} with b then a selected returns [a, b].
     */
    public ArrayList getSelectedLanguages() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i] == 1) {
                list.add(languages[i]);
            }
        }
        return list;
    }

    @Override
    public int getCount() {
        return languages.length;
    }

    @Override
    public Object getItem(int i) {
        return languages[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        LanguageCheckViewHolder mh;
        if (row == null) {
            row = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.row_lang_check, viewGroup, false);
            mh = new LanguageCheckViewHolder();
            mh.label = (TextView) row.findViewById(R.id.tv_label);
            mh.checkBox = (CheckBox) row.findViewById(R.id.cb_select);
            mh.checkBox.setOnClickListener(checkListener);
            row.setTag(mh);
        } else {
            mh = (LanguageCheckViewHolder) row.getTag();
        }
        if (labelFormatter != null) {
            // When a formatter is given, it gets the position too and decides the whole label
            // text.
            mh.label.setText(labelFormatter.formatLabel(languages[i], i));
        } else {
            mh.label.setText(languages[i]);
        }
        // Checked state and position tag are set on every bind because a recycled checkbox may
        // have shown another row.
        mh.checkBox.setChecked(checked[i] == 1);
        mh.checkBox.setTag(R.id.tag_position, String.valueOf(i));
        return row;
    }
}
