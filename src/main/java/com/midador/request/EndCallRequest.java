/*
 * Reports the end of a call session to the server at path 7, sending the session handle, duration
 * and momt taken from the intent. A successful reply needs no handling, and the result intent gets
 * no extras.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class EndCallRequest extends ServerRequest {

	public EndCallRequest(Context context, MidadorDbHelper dbHelper,
			Intent intent) {
		super(context, dbHelper);
		tag = "ReqEndCall";
		url = AppUtils.buildPath(7);
		action = "com.midador.languagematcher.intent.action.CMDREQENDCALL";
		parseIntent(intent);
	}
	
	public void parseIntent(Intent intent) {
		addSessionParams();
		params.add(new BasicNameValuePair("ses_handle",
				intent.getStringExtra("ses_handle")));
		// A missing dur extra is sent as 0.
		int duration = intent.getIntExtra("dur", 0);
		params.add(new BasicNameValuePair("dur", String.valueOf(duration)));
		String momt = intent.getStringExtra("momt");
		params.add(new BasicNameValuePair("momt", momt));
	}

	@Override
	protected void onSuccess(JSONObject json) {
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}

}
