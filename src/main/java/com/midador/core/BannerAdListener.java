/*
 * Forwards ad load results to its BannerAd. Success clears the failed mark and shows the
 * container. Failure sets the mark, calls the callback if one was given and hides the container.
 * The other events do nothing.
 */
package com.midador.core;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener {

	final BannerAd banner;
	
	BannerAdListener(BannerAd banner) {
		super();
		this.banner = banner;
	}
	
	@Override
	public void onAdLoaded() {
		banner.failed = false;
		if (banner.container != null) {
			banner.container.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		banner.failed = true;
		if (banner.callback != null) {
			banner.callback.onFailed();
		}
		if (banner.container != null) {
			banner.container.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAdOpened() {
	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdLeftApplication() {
	}
	
}
