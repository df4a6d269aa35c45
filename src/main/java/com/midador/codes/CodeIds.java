/*
 * Holds fixed int identifiers, one for each country or language code list, including the top and 5
 * variants.
 */
package com.midador.codes;

public final class CodeIds {
	public static final int country_codes = 0x7f060000;
	public static final int country_codes_5 = 0x7f060001;
	public static final int country_codes_top = 0x7f060002;
	public static final int language_codes = 0x7f060003;
	public static final int language_codes_top = 0x7f060004;
}
