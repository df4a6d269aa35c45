/*
 * Sends the server request that accepts a session and reports the reply in a result intent. The
 * constructor sets the tag, the path from AppUtils.buildPath(6) and the action, and parseIntent
 * fills the params from the incoming intent. parseResponse reads rc and, on success, the cwn list,
 * ch_token and pc_params. When the reply succeeds and bearer is 0, sendPush also sends a GCM
 * message to rui and rugi with signal 2 and the session handle. With bearer 1, the accept goes in
 * the ch_data param instead.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gcm.server.Message;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class AcceptRequest extends PushRequest {
	private String sessionHandle;
	private String chToken;
	/**
	 * Starts empty and is replaced by parseCwnList only on a successful reply.
	 */
	private ArrayList cwnList = new ArrayList();
	private String pcParams;
	private int bearer;

	public AcceptRequest(Context context, MidadorDbHelper dbHelper,
			Intent intent) {
		super(context, dbHelper);
		tag = "ReqAns";
		url = AppUtils.buildPath(6);
		action = "com.midador.languagematcher.intent.action.CMDREQANSWER";
		parseIntent(intent);
	}
	
	public void parseIntent(Intent intent) {
		addSessionParams();
		
		sessionHandle = intent.getStringExtra("ses_handle");
		rui = intent.getStringExtra("rui");
		rugi = intent.getStringExtra("rugi");
		bearer = intent.getIntExtra("bearer", 0);
		
		// svk=1 is added only while settings hold no sender key.
		if (AppUtils.isNullOrEmpty(settings.getSenderKey())) {
			params.add(new BasicNameValuePair("svk", "1"));
		}
		
		// rui is sent decoded, while the field keeps the raw value that sendGcm uses.
		params.add(new BasicNameValuePair("rui",
				AppUtils.decodePrefixedString(rui)));
		params.add(new BasicNameValuePair("ses_handle", sessionHandle));
		
		// Only bearer 1 adds the bearer flag and a one-element JSON array in ch_data naming the
		// accept and the session handle.
		if (bearer == 1) {
			params.add(new BasicNameValuePair("bearer",
					String.valueOf(1)));
			String chData = "[{\"type\":\"accept\",\"ses_handle\":\""
					+ sessionHandle + "\"}]";
			params.add(new BasicNameValuePair("ch_data", chData));
		}
	}
	
	@Override
	protected void parseResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			resultCode = json.getInt("rc");
			// Result fields are read only when rc is 0; any other rc keeps only sys_arg, if
			// present. applyCdata runs in both cases.
			if (resultCode == 0) {
				cwnList = parseCwnList(json);
				if (!json.isNull("ch_token")) {
					chToken = json.getString("ch_token");
				}
				if (!json.isNull("pc_params")) {
					pcParams = json.getString("pc_params");
				}
			}
			else {
				if (!json.isNull("sys_arg")) {
					systemArg = json.getString("sys_arg");
				}
			}
			applyCdata(json);
		}
		catch (JSONException ex) {
			Log.w(tag, ex.toString());
			resultCode = -1;
		}
	}
	
	@Override
	protected void onSuccess(JSONObject json) {
	}

	@Override
	protected boolean checkPreconditions() {
		return execute();
	}

	@Override
	protected void fillResultIntent(Intent intent) {
		// Reply data is added only on success, but the session handle is always added.
		if (resultCode == 0) {
			intent.putExtra("ch_token", chToken);
			intent.putExtra("pc_params", pcParams);
			if (cwnList != null) intent.putExtra("cwn", cwnList);
		}
		intent.putExtra("ses_handle", sessionHandle);
	}

	@Override
	protected boolean sendPush() {
		if (resultCode == 0) {
			// A push is sent only after a successful reply with bearer 0; the return value tells
			// whether sendGcm was called.
			if (bearer == 0) {
				Message data =
						new Message.Builder().collapseKey(collapseKey)
						.delayWhileIdle(false)
						.timeToLive(delaySeconds)
						.addData("signal", "2")
						.addData("ses_handle", sessionHandle)
						.build();
				sendGcm(data, rui, rugi);
				return true;
			}
		}
		return false;
	}
}
