/*
 * Notified by BannerAdListener when a banner ad fails to load.
 */
package com.midador.core;

public interface Callback {
	void onFailed();
}
