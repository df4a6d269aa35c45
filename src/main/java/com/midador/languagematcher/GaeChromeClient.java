/*
 * WebView chrome client tied to a GAEChannelClient that overrides only console-message handling.
 */
package com.midador.languagematcher;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class GaeChromeClient extends WebChromeClient {
	final GAEChannelClient client;

	GaeChromeClient(GAEChannelClient client) {
		this.client = client;
	}

	/**
	 * Returning false leaves each console message to WebView's default handling.
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage arg) {
		return false;
	}
}
