/*
 * Creates a new account on the server from the sign-up data in the intent. On rc 0 it saves the
 * profile, screen name and language lists in preferences. The device fields go first, then email,
 * password, country, sex and yob, a screen name cut from the email, and the two language lists.
 * The broadcast carries nothing beyond rc and sys_arg.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AccountInfo;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisterRequest extends ServerRequest {
	private String screenName;
	private AccountInfo profile = new AccountInfo();
	private ArrayList nativeLanguages;
	private ArrayList targetLanguages;

	public RegisterRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqReg";
        url = AppUtils.buildPath(2);
		action = "com.midador.languagematcher.intent.action.CMDREQREG";
		loadFromIntent(intent);
	}
	
	private void loadFromIntent(Intent intent) {
		addDeviceParams();
		profile.email = intent.getStringExtra("email");
		profile.country = intent.getStringExtra("country");
		profile.sex = intent.getStringExtra("sex");
		profile.yearOfBirth = intent.getStringExtra("yob");
		params.add(new BasicNameValuePair("email", profile.email));
		params.add(new BasicNameValuePair("password", intent.getStringExtra("password")));
		params.add(new BasicNameValuePair("country", profile.country));
		params.add(new BasicNameValuePair("sex", profile.sex));
		params.add(new BasicNameValuePair("yob", profile.yearOfBirth));
		// A screen name based on the e-mail address
		int index = Math.min(16, profile.email.indexOf("@")); // at most 16 characters
		// Takes the text before the @ up to 16 characters: with @ at position 5 the first 5
		// characters are used, and with 20 characters before it only 16 are kept.
		screenName = profile.email.substring(0, index);
		params.add(new BasicNameValuePair("sname", screenName));

		nativeLanguages = intent.getStringArrayListExtra("nls");
		// joinList builds the single form value, while onSuccess stores the list's toString form
		// instead.
		params.add(new BasicNameValuePair("nls", AppUtils.joinList(nativeLanguages)));
		targetLanguages = intent.getStringArrayListExtra("tls");
		params.add(new BasicNameValuePair("tls", AppUtils.joinList(targetLanguages)));
	}

	@Override
	protected void onSuccess(JSONObject jsonObj) {
		settings.saveAccount(profile);
		settings.setScreenName(screenName);
		// Slot 0 holds native and slot 1 target languages, as in MyInfoRequest.
		settings.saveLanguages(0, nativeLanguages.toString());
		settings.saveLanguages(1, targetLanguages.toString());
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}
}
