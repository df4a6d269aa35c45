/*
 * Builds a call signal from the session data in the intent and sends it by GCM to rui and rugi.
 * checkPreconditions stops with result -201 when settings hold no sender key. Otherwise sendPush
 * sends signal 1 with this device's GCM id, my_row as ru_row, rui as callto, the session handle
 * and bearer.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import com.google.android.gcm.server.Message;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

/**
 * Sets no url of its own. The call is signalled by the push built in sendPush.
 */
public class CallRequest extends PushRequest {
	private String sessionHandle;
	private int bearer;
	private String myRow;
	
	public CallRequest(Context context, MidadorDbHelper dbHelper,
			Intent intent) {
		super(context, dbHelper);
		tag = "ReqCall";
		action = "com.midador.languagematcher.intent.action.CMDREQCALLING";
		parseIntent(intent);
	}
	
	public void parseIntent(Intent intent) {
		sessionHandle = intent.getStringExtra("ses_handle");
		rui = intent.getStringExtra("rui");
		rugi = intent.getStringExtra("rugi");
		// bearer defaults to 0 when the intent lacks it, and the push sends it as a decimal
		// string.
		bearer = intent.getIntExtra("bearer", 0);
		myRow = intent.getStringExtra("my_row");
	}
	
	@Override
	protected void onSuccess(JSONObject json) {
	}

	@Override
	protected boolean checkPreconditions() {
		if (AppUtils.isNullOrEmpty(settings.getSenderKey())) {
			resultCode = -201;
			return false;
		}
		return true;
	}

	@Override
	protected void fillResultIntent(Intent intent) {
		intent.putExtra("ses_handle", sessionHandle);
	}

	@Override
	protected boolean sendPush() {
		// collapseKey and delaySeconds are inherited from PushRequest; the message carries only
		// string values.
		Message data =
				new Message.Builder().collapseKey(collapseKey)
				.delayWhileIdle(false)
				.timeToLive(delaySeconds)
				.addData("signal", "1")
				.addData("rugi", settings.getGcmId())
				.addData("ru_row", myRow)
				.addData("callto", rui)
				.addData("ses_handle", sessionHandle)
				.addData("bearer", String.valueOf(bearer))
				.build();
		sendGcm(data, rui, rugi);
		return true;
	}
}
