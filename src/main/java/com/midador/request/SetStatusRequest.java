/*
 * Posts a status value with the stored credentials and broadcasts only rc, to a caller-chosen
 * action when svc_resp is set. Status defaults to 1 when the intent has none. The reply is used
 * for nothing beyond rc, sys_arg and cdata.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SetStatusRequest extends ServerRequest {

	public SetStatusRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqSetStatus";
        url = AppUtils.buildPath(13);
		action = "com.midador.languagematcher.intent.action.CMDREQSETSTATUS";
		loadFromIntent(intent);
	}

	public void loadFromIntent(Intent intent) {
		String responseAction = intent.getStringExtra("svc_resp");
		if (!AppUtils.isNullOrEmpty(responseAction)) {
			action = responseAction;
		}
		addSessionParams();
		// Sent as text: an intent status of 3 posts "3", and a missing extra posts "1".
		params.add(new BasicNameValuePair("status", String.valueOf(intent.getIntExtra("status", 1))));
	}

	@Override
	protected void onSuccess(JSONObject jsonObj) {
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}
}
