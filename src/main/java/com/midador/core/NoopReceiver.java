/*
 * Broadcast receiver that accepts any intent and does nothing with it.
 */
package com.midador.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NoopReceiver extends BroadcastReceiver {

	public NoopReceiver() {
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
	}
}
