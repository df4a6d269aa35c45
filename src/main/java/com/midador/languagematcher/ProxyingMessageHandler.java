/*
 * JavaScript bridge for the channel page. It returns the token and forwards open, message, error
 * and close callbacks to ChannelListener until disconnect is called; after that, every callback is
 * dropped. onOpen is forwarded as listener.onReady. Errors are logged even after disconnect.
 */
package com.midador.languagematcher;

import android.util.Log;
import android.webkit.JavascriptInterface;

class ProxyingMessageHandler {

	private final ChannelListener listener;
	private final String token;

	/**
	 * Set only by disconnect and never reset, so a disconnected handler stays silent.
	 */
	private boolean disconnected = false;

	public ProxyingMessageHandler(final ChannelListener listener, final String token) {
		this.listener = listener;
		this.token    = token;
	}

	public void disconnect() {
		disconnected = true;
	}

	@JavascriptInterface
	public String getToken() {
		return token;
	}

	@JavascriptInterface
	public void onClose() {

		if (!disconnected) {
			// Proxy the onClose() callback.
			if (listener != null) {
				listener.onClose();
			}
		}
	}

	@JavascriptInterface
	public void onError(int errorCode, String description) {

		// Logging comes before the disconnected check, so late errors still reach the log.
		Log.e("GAEChannelClient", "Channel error. Code: " + errorCode + ". Description: " + description);

		if (!disconnected) {
			// Proxy the onError() callback.
			if (listener != null) {
				listener.onError(errorCode, description);
			}
		}
	}

	@JavascriptInterface
	public void onMessage(String json) {

		if (!disconnected) {
			// Proxy the onMessage() callback.
			if (listener != null) {
				listener.onMessage(json);
			}
		}
	}

	@JavascriptInterface
	public void onOpen() {

		if (!disconnected) {
			// Proxy the onOpen() callback.
			if (listener != null) {
				listener.onReady();
			}
		}
	}
}
