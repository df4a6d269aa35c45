/*
 * Delivers messages to devices through GCM instead of the app server. start arms the timeout and
 * runs PushRunner, which checks preconditions, creates gcmSender from the stored sender key and
 * calls the subclass's sendPush. sendGcm then maps the GCM result onto resultCode: 0 when a
 * message id comes back, -200 on an error or I/O failure. When GCM reports a canonical id or an
 * unregistered receiver, reportGroupId starts a separate GroupIdRequest carrying that outcome.
 */
package com.midador.request;

import android.content.Context;
import android.util.Log;

import com.midador.core.MidadorDbHelper;
import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;

import java.io.IOException;
import java.util.ArrayList;

public abstract class PushRequest extends BaseRequest {
	/**
	 * Used as the GCM time-to-live in seconds and, by SdpPushRequest, as a pause before its result
	 * is broadcast.
	 */
	protected int delaySeconds = 5;
	protected String rui;
	protected String rugi;
	protected String collapseKey = "Updates Available";
	/**
	 * Created by PushRunner just before sendPush and null until then, so sendGcm works only when
	 * called from sendPush.
	 */
	protected Sender gcmSender;
	
	public PushRequest(Context context, MidadorDbHelper dbHelper) {
        super(context, dbHelper);
		tag = "ReqPush";
	}

	/**
	 * No null check is needed, because this class always uses the two-argument base constructor,
	 * which creates the handler.
	 */
	@Override
	public void start() {
		// Arms the 30 s timeout.
		timeoutHandler.sendEmptyMessageDelayed(TimeoutHandler.MESSAGE_TIMEOUT, 30000);
		new Thread(new PushRunner(this)).start();
	}

	protected abstract boolean sendPush();

	protected void sendGcm(Message message, String rui, String rugi) {
        sendGcm(message, rui, rugi, false);
	}

    protected void sendGcm(Message message, String rui, String rugi, boolean skipResultCheck) {
		try {
			// Sends to the single registration id rugi with up to 2 retries; rui is used only when
			// reporting back.
			Result result = gcmSender.send(message, rugi, 2);
            // With skipResultCheck, resultCode is left unchanged.
            if (!skipResultCheck) {
                String messageId = result.getMessageId();
                if ((messageId != null) && (messageId.length() > 0)) {
                    resultCode = 0;
                    // A canonical id means GCM knows this receiver under a newer id, which is
                    // reported with notRegistered "0".
                    String cid = result.getCanonicalRegistrationId();
                    if ((cid != null) && (cid.length() > 0)) {
                        // A canonical id was returned for this receiver
                        reportGroupId(rui, cid, "0");
                        Log.w(tag, "GCM send : Canonical id returned");
                    }
                } else {
                    // An empty message id counts as failure: an error name of Unavailable gives
                    // -200 with no report, and only NotRegistered triggers one.
                    resultCode = -200;
                    String errorCode = result.getErrorCodeName();
                    if ((errorCode != null) && (errorCode.equals("NotRegistered"))) {
                        // The receiver's id is no longer registered
                        reportGroupId(rui, null, "1");
                    }
                    Log.w(tag, "GCM send error :" + errorCode);

                }
            }
		} catch (IOException e) {
			resultCode = -200;
			Log.w(tag, e.toString());
		}
    }

    /**
     * Multicast to the given ids with 2 retries; the result is not inspected and resultCode is not
     * changed.
     */
    protected void sendGcmBatch(Message message, ArrayList rugis) {
		try {
			gcmSender.send(message, rugis, 2);
		} catch (IOException e) {
			Log.w(tag, e.toString());
		}
	}

	/**
	 * notRegistered is "0" from the canonical-id path and "1" from the NotRegistered path above.
	 */
	protected void reportGroupId(String rui, String cid, String notRegistered) {
		// Uses this push's context and dbHelper, which is null for PbPushRequest.
		GroupIdRequest gidRequest = new GroupIdRequest(context, dbHelper);
		gidRequest.addGroupParams(rui, cid, notRegistered);
		gidRequest.start();
	}
	
}
