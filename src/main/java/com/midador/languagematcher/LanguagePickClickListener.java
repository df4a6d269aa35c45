/*
 * Confirms the language dialog: it dismisses the dialog, puts the adapter's selected languages
 * into the activity's native or target list, and refreshes the matching summary text so the screen
 * matches the stored choice.
 */
package com.midador.languagematcher;

import android.view.View;

import com.midador.adapters.LanguageCheckAdapter;

class LanguagePickClickListener implements View.OnClickListener {
	final BTAuthActivity activity;
	final int titleId;
	final LanguageCheckAdapter languagePicker;
	
	LanguagePickClickListener(final BTAuthActivity activity, int titleId, 
			final LanguageCheckAdapter languagePicker) {
		this.activity = activity;
		this.titleId = titleId;
		this.languagePicker = languagePicker;
	}

	@Override
	public void onClick(View v) {
		activity.dialog.dismiss();
		// titleId is compared with the native_language string id. Any other value updates the target
		// languages and their summary.
		if (titleId == R.string.native_language) {
			// The adapter's current selection replaces the previous native list.
			activity.nativeLangs = languagePicker.getSelectedLanguages();
			activity.showLangSummary(R.id.tv_native_lang, activity.nativeLangs);
		}
		else {
			activity.targetLangs = languagePicker.getSelectedLanguages();
			activity.showLangSummary(R.id.tv_target_lang, activity.targetLangs);
		}
	}
}
