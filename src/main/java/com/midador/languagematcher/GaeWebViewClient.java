/*
 * Reports WebView load errors for a GAEChannelClient by writing the code, failing URL and
 * description to the error log under the GAEChannelClient tag; nothing else reacts to the error
 * here.
 */
package com.midador.languagematcher;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class GaeWebViewClient extends WebViewClient {
	final GAEChannelClient client;

	GaeWebViewClient(GAEChannelClient client) {
		this.client = client;
	}

	@Override
	public void onReceivedError(WebView web, int code, String desc, String failingUrl) {
		Log.e("GAEChannelClient", "JS error: " + code + " in " + failingUrl + ", desc: " + desc);
	}
}
