/*
 * Asks the server at path 25 to start a session with rui and hands the reply back in a result
 * intent. parseIntent adds session params, svk=1 when no sender key is stored, and the decoded
 * rui. On rc 0, parseResponse reads the cwn list, pc_params, rugi, ch_token and both row values.
 * fillResultIntent copies those on success, or ses_status for rc -101, and always adds the session
 * handle.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class InitiateRequest extends ServerRequest {
	private String sessionHandle;
	private String rugi;
	private String pcParams;
	private String chToken;
	private int sesStatus;
	/**
	 * Replaced by parseCwnList only when rc is 0.
	 */
	private ArrayList cwnList = new ArrayList();
	private String myRow;
	private String ruRow;

	public InitiateRequest(Context context, MidadorDbHelper dbHelper,
			Intent intent) {
		super(context, dbHelper);
		tag = "ReqInit";
		url = AppUtils.buildPath(25);
		action = "com.midador.languagematcher.intent.action.CMDREQINITIATE";
		parseIntent(intent);
	}
	
	public void parseIntent(Intent intent) {
			addSessionParams();
			sessionHandle = intent.getStringExtra("ses_handle");
			if (AppUtils.isNullOrEmpty(settings.getSenderKey())) {
				params.add(new BasicNameValuePair("svk", "1"));
			}
			
			String rui = intent.getStringExtra("rui");
			// Unlike sessionHandle, rui is not kept in a field; only its decoded form is sent.
			rui = AppUtils.decodePrefixedString(rui);
			params.add(new BasicNameValuePair("rui", rui));
	}

	@Override
	protected void parseResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			resultCode = json.getInt("rc");
			if (resultCode == 0) {
				cwnList = parseCwnList(json);
				
				// Each optional key is read only when present and not JSON null, so missing ones
				// stay null in the result intent.
				if (!json.isNull("pc_params")) {
					pcParams = json.getString("pc_params");
				}
				if (!json.isNull("rugi")) {
					rugi = json.getString("rugi");
				}
				if (!json.isNull("ch_token")) {
					chToken = json.getString("ch_token");
				}
				if (!json.isNull("my_row")) {
					myRow = json.getString("my_row");
				}
				if (!json.isNull("ru_row")) {
					ruRow = json.getString("ru_row");
				}
			}
			else {
				// For -101 and -105, sys_arg is not read even if the reply has one; -101 carries
				// the callee's ses_status instead.
				if (resultCode != -101
						&& resultCode != -105) {
					if (!json.isNull("sys_arg")) {
						systemArg = json.getString("sys_arg");
					}
				}
				else if (resultCode == -101 && !json.isNull("ses_status")) {
					// sesStatus stays 0 when a -101 reply has no ses_status.
					sesStatus = json.getInt("ses_status");
				}
			}
			applyCdata(json);
		}
		catch (JSONException ex) {
			ex.printStackTrace();
			resultCode = -1;
		}
	}

	@Override
	protected void onSuccess(JSONObject json) {
	}

	@Override
	protected void fillResultIntent(Intent intent) {
		if (resultCode == 0) {
			intent.putExtra("rugi", rugi);
			intent.putExtra("pc_params", pcParams);
			intent.putExtra("ch_token", chToken);
			if (cwnList != null) intent.putExtra("cwn", cwnList);
			intent.putExtra("my_row", myRow);
			intent.putExtra("ru_row", ruRow);
		}
		else if (resultCode == -101) {
			intent.putExtra("ses_status", sesStatus);
		}
		intent.putExtra("ses_handle", sessionHandle);
	}
}
