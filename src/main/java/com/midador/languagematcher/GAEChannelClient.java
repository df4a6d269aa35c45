package com.midador.languagematcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebView;

public class GAEChannelClient {

	private final ProxyingMessageHandler messageHandler;
	private WebView webView;

	/**
	 * Creates a new channel using the specified activity, channel token, and channel listener. 
	 * Make sure the activity is not null.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public GAEChannelClient(Activity activity, String token, ChannelListener listener) {

		// Create the WebView instance and configure it.
		webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new GaeChromeClient(this));
		webView.setWebViewClient(new GaeWebViewClient(this));
		messageHandler = new ProxyingMessageHandler(listener, token);
		webView.addJavascriptInterface(messageHandler, "androidMessageHandler"); 

		// Load the HTML content.
		webView.loadUrl("file:///android_asset/channel.html");
	}

	/**
	 * Closes the channel.
	 */
	public void close() {
		if (webView != null) {
			messageHandler.disconnect();
			webView.removeJavascriptInterface("androidMessageHandler");
			webView.loadUrl("about:blank");
			webView = null;
		}
	}
}
