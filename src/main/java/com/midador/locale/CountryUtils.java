/*
 * Maps country codes to list positions, names and flag drawables using the app's string array,
 * string and drawable resources. When a resource is missing, it falls back to the code itself or a
 * placeholder flag.
 */
package com.midador.locale;

import android.content.Context;

import com.midador.codes.CodeIds;
import com.midador.codes.DrawableIds;

public class CountryUtils {

	/**
	 * Returns 0 for a null or empty code and -1 when the code is not in the chosen list (the top
	 * list when popular is true).
	 */
	public static int indexOfCountry(Context context, String code, boolean popular) {
		int index = 0;
		if (code == null || code.length() ==0) {
			return index;
		}
		index = -1;
		int resid = popular ? CodeIds.country_codes_top: CodeIds.country_codes;
		String[] codes = context.getResources().getStringArray(resid);
		int i = 0;
		int count = codes.length;
		for( ; i < count; i++ ) {
			if (codes[i].equals(code)) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	public static String getCountryName(Context context, String code) {
		String result;
		int resId = context.getResources().getIdentifier("country_" + code, "string", context.getPackageName());
		if (resId != 0) {
			result = context.getResources().getString(resId);
		}
		else {
			result = code;
		}
		return result;
	}
	
	public static String[] getCountryCodes(Context context, boolean popular) {
		int resid = popular ? CodeIds.country_codes_top: CodeIds.country_codes;
		return context.getResources().getStringArray(resid);
	}
	
	public static int getCountryFlag(Context context, String code) {
		int resId = context.getResources().getIdentifier("f_" + code, "drawable", context.getPackageName());
		if (resId == 0) {
			resId = DrawableIds.f_none;
		}
		return resId;
	}
	
	/**
	 * Finds the first entry in country_codes_5 whose first three characters equal those of prefix
	 * and returns the rest of it from index 3. A prefix shorter than three characters never
	 * matches, and "us" is returned when nothing matches.
	 */
	public static String getCountryCodeByPrefix(Context context, String prefix) {
		String result = "us";
		String[] codes = context.getResources().getStringArray(CodeIds.country_codes_5);
		for (String s : codes) {
			if (s.regionMatches(0, prefix, 0, 3)) {
				result = s.substring(3);
				break;
			}
		}
		return result;
	}
}
