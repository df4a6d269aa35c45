/*
 * Supplies radio-button labels by passing each tag to CountryUtils.getCountryName and returning
 * the country name it gives; the index is not used.
 */
package com.midador.languagematcher;

import com.midador.adapters.RadioLabelFormatter;
import com.midador.locale.CountryUtils;

class AuthLocalizer implements RadioLabelFormatter {
	final BTAuthActivity activity;

	AuthLocalizer(BTAuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public String formatLabel(String tag, int index) {
		return CountryUtils.getCountryName(activity.getApplicationContext(), tag);
	}
}
