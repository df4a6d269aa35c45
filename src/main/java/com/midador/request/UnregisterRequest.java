/*
 * Asks the server to remove the account identified by email and password, posting only those two
 * fields with no device or session data, and broadcasts only rc. Its tag ReqUnReg makes
 * BaseRequest.parseResponse leave auth flag 2 alone on a retryable error.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UnregisterRequest extends ServerRequest {

	public UnregisterRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqUnReg";
        url = AppUtils.buildPath(10);
		action = "com.midador.languagematcher.intent.action.CMDREQUNREG";
		loadFromIntent(intent);
	}

	public void loadFromIntent(Intent intent) {
		params.add(new BasicNameValuePair("email", intent.getStringExtra("email")));
		params.add(new BasicNameValuePair("password", intent.getStringExtra("password")));
	}

	@Override
	protected void onSuccess(JSONObject jsonObj) {
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}
}
