/*
 * Labels language rows with the name LanguageUtils gives for the tag in the app context; the
 * ordinal argument is ignored.
 */
package com.midador.languagematcher;

import com.midador.adapters.LanguageLabelFormatter;
import com.midador.locale.LanguageUtils;

class LocalizedTextResolver implements LanguageLabelFormatter {
	
	final BTAuthActivity activity;
	LocalizedTextResolver(final BTAuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public String formatLabel(String languageTag, int languageOrdinal) {
		return LanguageUtils.getLanguageName(activity.getApplicationContext(), languageTag);
	}
}
