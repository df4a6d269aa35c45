/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads, Google Play services), of
 * which no jar is served here. Only the banner size the app uses.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
