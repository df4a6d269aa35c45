/*
 * Formats labels for the my-info language adapter by turning each language tag into its display
 * name. The index argument plays no part.
 */
package com.midador.languagematcher;

import com.midador.adapters.LanguageLabelFormatter;
import com.midador.locale.LanguageUtils;

class MyInfoLookupListener implements LanguageLabelFormatter {
    final BTMyInfoActivity activity;

    MyInfoLookupListener(BTMyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public String formatLabel(String tag, int index) {
        return LanguageUtils.getLanguageName(activity.getApplicationContext(), tag);
    }
}
