/*
 * Submits a rating of one person and mirrors it into the local rate table once the server accepts
 * it. The intent supplies the target and optional profile fields. Only non-empty strings and
 * numbers other than -1 are posted. The caller may redirect the result broadcast by passing its
 * own action in svc_resp. On rc 0 the person's local rows are replaced, and a type of 0 only
 * deletes them.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.RateRecord;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RateRequest extends ServerRequest {
	private RateRecord ratingInfo = new RateRecord();

	public RateRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqRate";
        url = AppUtils.buildPath(8);
		action = "com.midador.languagematcher.intent.action.CMDREQRATE";
		loadFromIntent(intent);
	}
	
	public void loadFromIntent(Intent intent) {
		addSessionParams();
		String responseAction = intent.getStringExtra("svc_resp");
		// A non-empty svc_resp replaces the default action, so the broadcast goes to the action
		// the caller named.
		if (!AppUtils.isNullOrEmpty(responseAction)) {
			action = responseAction;
		}
		
		ratingInfo.personId = intent.getStringExtra("rui");
		ratingInfo.type = intent.getIntExtra("type", 0);
		ratingInfo.country = intent.getStringExtra("country");
		ratingInfo.name = intent.getStringExtra("sname");
		// -1 marks sex and yob as absent, which keeps them out of the form below.
		ratingInfo.sex = intent.getIntExtra("sex", -1);
		ratingInfo.yearOfBirth = intent.getIntExtra("yob", -1);
		// personId keeps the intent's form for the database and the broadcast; only the posted
		// value is decoded.
		params.add(new BasicNameValuePair("rui", AppUtils.decodePrefixedString(ratingInfo.personId)));
		params.add(new BasicNameValuePair("type", String.valueOf(ratingInfo.type)));
		String description = intent.getStringExtra("desc");
		if (!AppUtils.isNullOrEmpty(description)) {
			params.add(new BasicNameValuePair("desc", description));
		}
		if (!AppUtils.isNullOrEmpty(ratingInfo.country)) {
			params.add(new BasicNameValuePair("country", ratingInfo.country));
		}
		if (!AppUtils.isNullOrEmpty(ratingInfo.name)) {
			params.add(new BasicNameValuePair("sname", ratingInfo.name));
		}
		if (ratingInfo.sex != -1) {
			params.add(new BasicNameValuePair("sex", String.valueOf(ratingInfo.sex)));
		}
		if (ratingInfo.yearOfBirth != -1) {
			params.add(new BasicNameValuePair("yob", String.valueOf(ratingInfo.yearOfBirth)));
		}
	}

	/* (non-Javadoc)
	 * @see com.midador.request.ServerRequest#onSuccess(org.json.JSONObject)
	 */
	@Override
	protected void onSuccess(JSONObject jsonObj) {
		dbHelper.deleteRatesByRui(ratingInfo.personId);
		// Type 0 acts as removing the rating: the old rows are deleted and nothing is inserted.
		if (ratingInfo.type != 0) {
			dbHelper.insertRate(ratingInfo);
		}
	}

	/* (non-Javadoc)
	 * @see com.midador.request.ServerRequest#fillResultIntent(android.content.Intent)
	 */
	@Override
	protected void fillResultIntent(Intent intent) {
		if (resultCode == 0) {
			intent.putExtra("type", ratingInfo.type);
			intent.putExtra("rui", ratingInfo.personId);
		}
	}
}
