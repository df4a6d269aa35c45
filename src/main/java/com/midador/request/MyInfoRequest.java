/*
 * Sends changes to the user's own profile and mirrors them into preferences once accepted.
 * loadFromIntent posts only the fields present in the intent: screen name, greeting, and the
 * native and target language lists when non-empty. It keeps those values in fields. onSuccess,
 * called for rc 0, stores exactly those same fields, so nothing local changes unless the server
 * accepted the update.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MyInfoRequest extends ServerRequest {
	private String screenName;
	private String greeting;
	private ArrayList nativeLanguages;
	private ArrayList targetLanguages;

	public MyInfoRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqMyInfo";
        url = AppUtils.buildPath(5);
		action = "com.midador.languagematcher.intent.action.CMDREQMYINFO";
		loadFromIntent(intent);
	}
	
	private void loadFromIntent(Intent intent) {
		addSessionParams();
		screenName = intent.getStringExtra("sname");
		if (screenName != null) {
			params.add(new BasicNameValuePair("sname", screenName));
		}
		greeting = intent.getStringExtra("greeting");
		if (greeting != null) {
			params.add(new BasicNameValuePair("greeting", greeting));
		}
		nativeLanguages = intent.getStringArrayListExtra("nls");
		if ((nativeLanguages != null) && (nativeLanguages.size() > 0)) {
			 // AppUtils.joinList turns the list into one form value, while onSuccess stores it
			 // with ArrayList.toString instead.
			 params.add(new BasicNameValuePair("nls", AppUtils.joinList(nativeLanguages)));
		}
		targetLanguages = intent.getStringArrayListExtra("tls");
		if ((targetLanguages != null) && (targetLanguages.size() > 0)) {
			 params.add(new BasicNameValuePair("tls", AppUtils.joinList(targetLanguages)));
		}
	}

	@Override
	protected void onSuccess(JSONObject jsonObj) {
		// Only fields that were sent are saved, so an update without a greeting leaves the stored
		// greeting untouched.
		if (screenName != null) {
			settings.setScreenName(screenName);
		}
		if (greeting != null) {
			settings.setGreeting(greeting);
		}
		if ((nativeLanguages != null) && (nativeLanguages.size() > 0)) {
			// Stored in the list's toString form, such as [en, fr]; slot 0 holds native and slot 1
			// target languages.
			settings.saveLanguages(0, nativeLanguages.toString());
		}
		if ((targetLanguages != null) && (targetLanguages.size() > 0))  {
			settings.saveLanguages(1, targetLanguages.toString());
		}
	}

	@Override
	protected void fillResultIntent(Intent intent) {
		if (resultCode == 0) {
		}
	}
}
