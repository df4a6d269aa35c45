/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads, Google Play services), of
 * which no jar is served here. The callbacks an AdView reports to, all empty by default; only the
 * ones the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
