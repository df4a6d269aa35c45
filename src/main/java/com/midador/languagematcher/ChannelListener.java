/*
 * Callbacks that report incoming message text, errors with a code and description, readiness and
 * closing.
 */
package com.midador.languagematcher;

public interface ChannelListener {
	public void onMessage(String message);
	public void onError(int code, String description);
    public void onReady();
    public void onClose();
}
