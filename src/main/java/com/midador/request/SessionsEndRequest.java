/*
 * Sends one GCM message to a batch of GCM ids: signal 7 with a reason, the session handles and
 * this account's prefix-encoded email. Both constructors build the message up front, so sendPush
 * only hands it to sendGcmBatch. checkPreconditions sets -201 when no sender key is stored. The
 * base class gets no database helper.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONObject;

import com.midador.core.AccountInfo;
import com.google.android.gcm.server.Message;
import com.midador.core.AppUtils;

public class SessionsEndRequest extends PushRequest {
	private Message pendingMessage;
	private ArrayList gcmIds;

	public SessionsEndRequest(Context context, Intent intent) {
		super(context, null);
		ArrayList sessionHandles = intent.getStringArrayListExtra("ses_handles");
		ArrayList gcmIds = intent.getStringArrayListExtra("gcmids");
		// reason defaults to 0 when the intent lacks it.
		int reason = intent.getIntExtra("reason", 0);
		buildRejectRequest(sessionHandles, gcmIds, reason);
	}

	public SessionsEndRequest(Context context, ArrayList sessionHandles,
			ArrayList gcmIds, int reason) {
		super(context, null);
		buildRejectRequest(sessionHandles, gcmIds, reason);
	}

	private void buildRejectRequest(ArrayList sessionHandles, ArrayList gcmIds,
			int reason) {
		AccountInfo account = settings.getAccount();
		// The handles go as the list's toString text, such as [a, b], and the time to live is a
		// fixed 10 rather than delaySeconds.
		pendingMessage = new Message.Builder()
				.collapseKey(collapseKey)
				.delayWhileIdle(false)
				.timeToLive(10)
				.addData("signal", "7")
				.addData("reason", String.valueOf(reason))
				.addData("ses_handles", sessionHandles.toString())
				.addData("rui", AppUtils.encodeWithPrefix(account.email))
				.build();
		this.gcmIds = gcmIds;
	}
	
	@Override
	protected void onSuccess(JSONObject json) {
	}

	@Override
	protected boolean checkPreconditions() {
		if (AppUtils.isNullOrEmpty(settings.getSenderKey())) {
			resultCode = -201;
			return false;
		}
		return true;
	}

	@Override
	protected void fillResultIntent(Intent intent) {
	}

	@Override
	protected boolean sendPush() {
		sendGcmBatch(pendingMessage, gcmIds);
		return true;
	}
}
