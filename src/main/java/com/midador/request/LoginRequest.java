/*
 * Logs in at path 3 with the email, password and GCM id from the intent, then stores what the
 * reply returns. onSuccess sets auth flags 3 and keeps rid and tok for the result intent. It also
 * saves the account, the people list, the language caches, the screen name and the greeting, and
 * rebuilds the rates from the reply. fillResultIntent returns size, next_page, nr_page, rid and
 * token only when the result code is 0.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.midador.core.AccountInfo;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class LoginRequest extends ServerRequest {
	private String rid;
	private String token;
	private int size;
	private boolean authOnly;
	private int nextPage;
	private int nrPage;

	public LoginRequest(Context context, MidadorDbHelper dbHelper,
			Intent intent) {
		super(context, dbHelper);
		tag = "ReqLogin";
		url = AppUtils.buildPath(3);
		action = "com.midador.languagematcher.intent.action.CMDREQLOGIN";
		parseIntent(intent);
	}
	
	private void parseIntent(Intent intent) {
		addDeviceParams();
		params.add(new BasicNameValuePair("email",
				intent.getStringExtra("email")));
		params.add(new BasicNameValuePair("password",
				intent.getStringExtra("password")));
		params.add(new BasicNameValuePair("gcm_id",
				intent.getStringExtra("gcmid")));
		// auth_only=1 is sent only when the extra is true; it defaults to false.
		authOnly = intent.getBooleanExtra("auth_only", false);
		if (authOnly) {
			params.add(new BasicNameValuePair("auth_only", "1"));
		}
	}

	@Override
	protected void onSuccess(JSONObject json) {
		try {
			settings.setAuthFlags(3);
			
			// rid and tok are required, so a reply without them ends in the catch with result -1.
			rid = json.getString("rid");
			token = json.getString("tok");
			// email stays empty unless the reply has one, and that value is what forEachUserExcept
			// receives.
			String email = "";
			
			if (!json.isNull("email")) {
				// country, sex and yob are read only when email is present, and then all three
				// must be there.
				AccountInfo account = new AccountInfo();
				email = json.getString("email");
				account.email = email;
				account.country = json.getString("country");
				account.sex = json.getString("sex");
				account.yearOfBirth = json.getString("yob");

				settings.saveAccount(account);
			}
			
			// people
			if (!json.isNull("list")) {
				size = AppUtils.forEachUserExcept(json, email, dbHelper);
			}
			
			if (!json.isNull("next_page")) {
				nextPage = json.getInt("next_page");
			}
			
			// cache languages
			if (!json.isNull("nls")) {
				settings.saveLanguages(0,
						json.getString("nls"));
			}
			if (!json.isNull("tls")) {
				settings.saveLanguages(1,
						json.getString("tls"));
			}
			if (!json.isNull("sname")) {
				settings.setScreenName(json.getString("sname"));
			}
			if (!json.isNull("greeting")) {
				settings.setGreeting(json.getString("greeting"));
			}
			
			// rates
			dbHelper.deleteAllRates();
			nrPage = RateListRequest.parseRatedList(json, dbHelper);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			resultCode = -1;
		}
	}
	
	@Override
	protected void fillResultIntent(Intent intent) {
		if (resultCode == 0) {
			intent.putExtra("size", size);
			intent.putExtra("next_page", nextPage);
			intent.putExtra("nr_page", nrPage);
			intent.putExtra("rid", rid);
			intent.putExtra("token", token);
		}
	}

}
