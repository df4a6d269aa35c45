/*
 * Posts chat data for one session to the server with the stored credentials and broadcasts the
 * outcome. The constructor sets the endpoint and result action, then loadFromIntent adds the
 * session and device fields followed by rui and the raw ch_data. The reply body carries nothing
 * used here; the broadcast echoes the intent's ses_handle and, on success, its type.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ChatDataRequest extends ServerRequest {
	private String sesHandle;
	private String type;

	public ChatDataRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqSC";
        url = AppUtils.buildPath(9);
		action = "com.midador.languagematcher.intent.action.CMDREQSENDTOGAECH";
		loadFromIntent(intent);
	}
	
	public void loadFromIntent(Intent intent) {
		addSessionParams();
        sesHandle = intent.getStringExtra("ses_handle");
		type = intent.getStringExtra("type");
		// rui is passed through AppUtils.decodePrefixedString before sending.
		params.add(new BasicNameValuePair("rui", AppUtils.decodePrefixedString(intent.getStringExtra("rui"))));
        params.add(new BasicNameValuePair("ch_data", intent.getStringExtra("ch_data")));
	}

	/* (non-Javadoc)
	 * @see com.midador.request.ServerRequest#onSuccess(org.json.JSONObject)
	 */
	@Override
	protected void onSuccess(JSONObject jsonObj) {
	}

	/* (non-Javadoc)
	 * @see com.midador.request.ServerRequest#fillResultIntent(android.content.Intent)
	 */
	@Override
	protected void fillResultIntent(Intent intent) {
		if (resultCode == 0) {
			intent.putExtra("type", type);
		}
        // ses_handle is added for every outcome, timeouts included, so the receiver can match the
        // result to its session; type is added only for rc 0.
        intent.putExtra("ses_handle", sesHandle);
	}
}
