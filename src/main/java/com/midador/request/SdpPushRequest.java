/*
 * Pushes session data to one receiver as a signal-8 GCM message and broadcasts the outcome with
 * the session handle. The tag stays ReqPush from the base class. On success the broadcast is
 * delayed by delaySeconds, five seconds by default, the same value used as the message's
 * time-to-live.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.google.android.gcm.server.Message;

import org.json.JSONObject;

public class SdpPushRequest extends PushRequest {
    private String data;
    private String sesHandle;

	public SdpPushRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
		super(context, dbHelper);
		action = "com.midador.languagematcher.intent.action.CMDREQPUSHSDP";
		loadFromIntent(intent);
	}
	
	public void loadFromIntent(Intent intent) {
        sesHandle = intent.getStringExtra("ses_handle");
        rui = intent.getStringExtra("rui");
		rugi = intent.getStringExtra("rugi");
		data = intent.getStringExtra("data");
	}

	@Override
	protected void onSuccess(JSONObject jsonObj) {
	}

	@Override
	protected boolean checkPreconditions() {
		boolean proceed = true;
		
		// PushRunner repeats the same check; either way a missing key ends with rc -201 and no
		// send.
		if (AppUtils.isNullOrEmpty(settings.getSenderKey())) {
			resultCode = -201;
			proceed = false;
		}
		return proceed;
	}

	@Override
	protected void fillResultIntent(Intent intent) {
        // Runs after buildResultIntent has already cancelled the timeout, so the 5000 ms sleep no
        // longer competes with a -202 result.
        if (resultCode == 0) {
            try {
                Thread.sleep(delaySeconds * 1000);
            } catch (Exception e) {
                // do nothing!
            }
        }
        // Sent for every outcome, including -201 and timeouts, so the receiver can find the
        // session.
        intent.putExtra("ses_handle", sesHandle);
	}

	@Override
	protected boolean sendPush() {
		Message message = new Message.Builder()
				.collapseKey(collapseKey)
				.delayWhileIdle(false)
				.timeToLive(delaySeconds)
                .addData("signal", "8")
                .addData("ses_handle", sesHandle)
                .addData("data", data)
				.build();
		sendGcm(message, rui, rugi);
		return true;
	}
}
