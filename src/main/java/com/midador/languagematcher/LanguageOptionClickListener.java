/*
 * Confirms the multi-select language dialog on the my-info screen. It closes the dialog, copies
 * the adapter's selected languages into the native or target list, and refreshes the matching
 * label.
 */
package com.midador.languagematcher;

import android.view.View;

import com.midador.adapters.LanguageCheckAdapter;

class LanguageOptionClickListener implements View.OnClickListener {
    final BTMyInfoActivity activity;
    final int titleId;
    final LanguageCheckAdapter adapter;

    LanguageOptionClickListener(BTMyInfoActivity activity, int titleId, LanguageCheckAdapter adapter) {
        this.activity = activity;
        this.titleId = titleId;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        activity.dialog.dismiss();
        // Any title other than native_language is treated as the target-language dialog.
        if (titleId == R.string.native_language) {
            activity.mNativeLanguages = adapter.getSelectedLanguages();
            activity.setLangLabel(R.id.tv_native_lang, activity.mNativeLanguages);
        } else {
            activity.mTargetLanguages = adapter.getSelectedLanguages();
            activity.setLangLabel(R.id.tv_target_lang, activity.mTargetLanguages);
        }
    }
}
