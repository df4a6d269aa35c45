/*
 * Sends a signal-6 push with the session handle and a reason code to one receiver through GCM.
 * PushRunner checks for a sender key, builds the Sender and calls sendPush. No action is set, so
 * sendResult broadcasts nothing for this request.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.google.android.gcm.server.Message;

import org.json.JSONObject;

public class PbPushRequest extends PushRequest {
    private String sesHandle;
    private String reason;

    public PbPushRequest(Context context, Intent intent) {
		// No database helper is passed, so dbHelper is null in this request.
		super(context, null);
		tag = "ReqPB";
		loadFromIntent(intent);
	}
	
	private void loadFromIntent(Intent intent) {
		rui = intent.getStringExtra("rui");
        sesHandle = intent.getStringExtra("ses_handle");
		rugi = intent.getStringExtra("rugi");
        // A missing reason becomes 0 and is sent as text, so reason 3 goes out as "3".
        reason = String.valueOf(intent.getIntExtra("reason", 0));
    }

	@Override
	protected void onSuccess(JSONObject jsonObj) {
	}

	@Override
	public boolean checkPreconditions() {
		boolean proceed = true;
		
		// Without a sender key the result is -201 and PushRunner skips sending.
		if (AppUtils.isNullOrEmpty(settings.getSenderKey())) {
        	resultCode = -201;
        	proceed = false;
		}
		return proceed;
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}

	@Override
	protected boolean sendPush() {
		Message message = new Message.Builder()
				.collapseKey(collapseKey)
				.delayWhileIdle(false)
				.timeToLive(delaySeconds)
                .addData("signal", "6")
				.addData("ses_handle", sesHandle)
				.addData("reason", reason)
				.build();
		sendGcm(message, rui, rugi);
		return false;
	}
}
