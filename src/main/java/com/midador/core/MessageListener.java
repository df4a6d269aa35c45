/*
 * Callback interface for android.os.Message objects delivered to implementers.
 */
package com.midador.core;

import android.os.Message;

public interface MessageListener {
	public void onMessage(Message msg);
}
