package com.midador.request;

import android.content.Context;
import android.content.Intent;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class GroupIdRequest extends ServerRequest {
	
	public GroupIdRequest(Context context, MidadorDbHelper dbHelper) {
		// Built without a timeout, unlike the other server requests here.
		super(context, dbHelper, false);
		tag = "ReqBG";
		url = AppUtils.buildPath(16);
	}

	/**
	 * The constructor adds no params, so call this before the request runs. notRegistered is sent
	 * under the key NotRegistered.
	 */
	public void addGroupParams(String rui, String newGroupId, String notRegistered) {
		addSessionParams();
		params.add(new BasicNameValuePair("rui",
				AppUtils.decodePrefixedString(rui)));
		params.add(new BasicNameValuePair("new_gid", newGroupId));
		params.add(new BasicNameValuePair("NotRegistered", notRegistered));
	}
	
	@Override
	protected void onSuccess(JSONObject json) {
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}

}
