/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads, Google Play services), of
 * which no jar is served here. An empty request built by its Builder; only the members the app
 * calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
