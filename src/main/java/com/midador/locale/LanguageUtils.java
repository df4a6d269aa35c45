/*
 * Looks up language names and list positions from code lists held in app resources. It also joins
 * several names into one comma-separated string, showing an unknown code as the code itself.
 */
package com.midador.locale;

import android.content.Context;

import com.midador.codes.CodeIds;

import java.util.ArrayList;

public class LanguageUtils {

	/**
	 * Returns -1 when code, including null, is not in the chosen list.
	 */
	public static int indexOfLanguage(Context context, String code, boolean popular) {
		int index = -1;
		int resid = popular ? CodeIds.language_codes_top : CodeIds.language_codes;
		String[] codes = context.getResources().getStringArray(resid);
		int i = 0;
		for( String c : codes) {
			if (c.equals(code)) {
				index = i;
				break;
			}
			i++;
		}
		return index;
	}
	
	public static String getLanguageName(Context context, String code) {
		String result;
		int resId = context.getResources().getIdentifier("lg_" + code, "string", context.getPackageName());
		if (resId != 0) {
			result = context.getResources().getString(resId);
		}
		else {
			result = code;
		}
		return result;
	}
	
	/**
	 * Clears and reuses the caller's builder when one is given; codes must not be null. E.g.
	 * "en,fr" gives the two names joined by ", ". split drops trailing empty parts, so "," gives
	 * an empty string.
	 */
	public static String getLanguageNames(Context context, String codes, StringBuilder sb) {
		if (sb == null) {
			sb = new StringBuilder();
		}
		sb.setLength(0);
		String[] codeParts = codes.split(",");
		int count = codeParts.length;
		String result;
		if (count == 0) {
			result = "";
		}
		else {
			for (int i = 0; i < count; i++) {
				String code = codeParts[i];
				sb.append(getLanguageName(context, code));
				if (i + 1 < count) {
					sb.append(", ");
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * A null or empty list gives an empty string; the separator goes only between names.
	 */
	public static String joinLanguageNames(Context context, ArrayList<String> codes) {
		String result;
		if (codes == null || codes.size() == 0) {
			result = "";
		}
		else {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			int count = codes.size();
			while (i < count) {
				String code = codes.get(i);
				sb.append(getLanguageName(context, code));
				i++;
				if (i < count) {
					sb.append(", ");
				}
			}
			result = sb.toString();
		}
		return result;
	}
	
	public static String[] getLanguageCodes(Context context, boolean popular) {
		int resid = popular ? CodeIds.language_codes_top : CodeIds.language_codes;
		return context.getResources().getStringArray(resid);
	}
}
