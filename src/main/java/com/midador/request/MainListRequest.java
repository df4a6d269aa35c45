/*
 * Fetches one page of the people list from path 4. The request is filtered by whichever country,
 * sex, yob, nl and tl extras are non-empty. The people are stored through
 * AppUtils.forEachUserExcept, which is passed the account's email. Page 0 first deletes persons
 * with ltag 1 before the list is stored. On success, the result intent carries size and next_page.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class MainListRequest extends ServerRequest {
	private int page;
	private int size;
	private int nextPage;

	public MainListRequest(Context context, MidadorDbHelper dbHelper,
			Intent intent) {
		super(context, dbHelper);
		tag = "ReqMain";
		url = AppUtils.buildPath(4);
		action = "com.midador.languagematcher.intent.action.CMDREQMAINLIST";
		parseIntent(intent);
	}
	
	private void parseIntent(Intent intent) {
		addSessionParams();
		
		// A missing page extra means page 0, which also triggers the delete in onSuccess.
		page = intent.getIntExtra("page", 0);
		params.add(new BasicNameValuePair("page",
				String.valueOf(page)));
		
		// Each optional value is sent only when non-null and non-empty, under the same key it has
		// in the intent.
		String gcmId = intent.getStringExtra("gcm_id");
		if (!AppUtils.isNullOrEmpty(gcmId)) {
			params.add(new BasicNameValuePair("gcm_id", gcmId));
		}
		
		String key = "country";
		String value = intent.getStringExtra(key);
		if (!AppUtils.isNullOrEmpty(value)) {
			params.add(new BasicNameValuePair(key, value));
		}
		
		key = "sex";
		value = intent.getStringExtra(key);
		if (!AppUtils.isNullOrEmpty(value)) {
			params.add(new BasicNameValuePair(key, value));
		}
		
		key = "yob";
		value = intent.getStringExtra(key);
		if (!AppUtils.isNullOrEmpty(value)) {
			params.add(new BasicNameValuePair(key, value));
		}
		
		key = "nl";
		value = intent.getStringExtra(key);
		if (!AppUtils.isNullOrEmpty(value)) {
			params.add(new BasicNameValuePair(key, value));
		}
		
		key = "tl";
		value = intent.getStringExtra(key);
		if (!AppUtils.isNullOrEmpty(value)) {
			params.add(new BasicNameValuePair(key, value));
		}
	}

	@Override
	protected void onSuccess(JSONObject json) {
		try {
			if (page == 0) dbHelper.deletePersonsByLtag(1);
			
			// people
			if (!json.isNull("list")) {
				size = AppUtils.forEachUserExcept(json,
						settings.getAccount().email, dbHelper);
			}
			
			// nextPage stays 0 when the reply has no next_page.
			if (!json.isNull("next_page")) {
				nextPage = json.getInt("next_page");
			}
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
		}
	}

}
