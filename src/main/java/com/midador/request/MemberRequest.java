/*
 * Fetches one member's record by rui with the stored credentials, replaces the local copy stored
 * under ltag 1, and broadcasts the new row id and status. onSuccess runs only for rc 0 and does
 * the database work, and fillResultIntent then reports the values it kept.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.CallRow;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRequest extends ServerRequest {
	/**
	 * Stays -1 when the reply has no member object, so the receiver gets rowid -1 with a
	 * successful rc.
	 */
	private long rowId = -1;
	private int status;

	public MemberRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqMember";
        url = AppUtils.buildPath(15);
		action = "com.midador.languagematcher.intent.action.CMDREQMEMBER";
		loadFromIntent(intent);
	}
	
	public void loadFromIntent(Intent intent) {
		addSessionParams();
		params.add(new BasicNameValuePair("rui", AppUtils.decodePrefixedString(intent.getStringExtra("rui"))));
	}

	/* (non-Javadoc)
	 * @see com.midador.request.ServerRequest#onSuccess(org.json.JSONObject)
	 */
	@Override
	protected void onSuccess(JSONObject jsonObj) {
		try {
			if (!jsonObj.isNull("member")) {
		    	CallRow callInfo = AppUtils.parseUser(jsonObj.getJSONObject("member"));
		    	// Deleting first makes the insert a replace: fetching the same member twice leaves
		    	// the second reply's data.
		    	dbHelper.deletePersonByIdAndLtag(callInfo.personId, 1);
		    	rowId = dbHelper.insertPerson(callInfo, 1);
			}
			// status is read after the member block, so a reply lacking it still leaves any member
			// already written to the database.
			status = jsonObj.getInt("status");
		} catch (JSONException e) {
			e.printStackTrace();
			resultCode = -1;
		}
	}

	/* (non-Javadoc)
	 * @see com.midador.request.ServerRequest#fillResultIntent(android.content.Intent)
	 */
	@Override
	protected void fillResultIntent(Intent intent) {
		// Extras are sent only on success; a JSONException above makes the result -1.
		if (resultCode == 0) {
			intent.putExtra("rowid", rowId);
			intent.putExtra("status", status);
		}
	}
}
