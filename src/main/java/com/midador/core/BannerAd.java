/*
 * Shows a banner ad inside a layout the caller supplies, but only while view flag 256 is set in
 * the preferences. show builds the ad view, adds it to the hidden container and requests an ad.
 * BannerAdListener then reveals the container on load, or hides it and calls the callback on
 * failure. hide removes and destroys the view so a later show can build a new one.
 */
package com.midador.core;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAd {

	private AdView adView;
	private AdRequest adRequest;
	
	private Activity activity;
	private AppPreferences prefs;
	LinearLayout container;
	Callback callback;
	/**
	 * Written by BannerAdListener; package access also lets it read container and callback.
	 */
	boolean failed;
	
	public BannerAd(Activity activity, LinearLayout container, 
		AppPreferences prefs, Callback callback) {
		this.activity = activity;
		this.container = container;
		this.prefs = prefs;
		this.callback = callback;
	}

	private AdView createAdView() {
		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    adView.setAdListener(new BannerAdListener(this));
	    return adView;
	}
	
	public void show() {
		// view flag 256 enables the banner
		if (prefs.hasViewFlag(256) && adView == null) {
			adView = createAdView();
			container.setVisibility(View.GONE);
			container.addView(adView);
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}
	
	public void hide() {
		if (adView != null) {
			LinearLayout parent = (LinearLayout)adView.getParent();
			parent.removeView(adView);
			adView.destroy();
			adView = null;
		}
		if (container != null) {
			container.setVisibility(View.GONE);
		}
		
	}
	
	public boolean isFailed() {
		return failed;
	}
	
}
