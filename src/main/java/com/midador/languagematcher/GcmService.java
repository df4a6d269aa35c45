/*
 * IntentService that handles GCM messages delivered by GcmBroadcastReceiver's wakeful start. Only
 * messages of type "gcm" reach dispatchSignal, which does nothing unless a password is stored.
 * Signal 1 may record an incoming call and open BTIncoming. Signals 2, 6, 7 and 8 are rebroadcast
 * as app actions carrying session handles. onHandleIntent ends by releasing the receiver's wake
 * lock.
 */
package com.midador.languagematcher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.midador.core.AppPreferences;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.CallRow;
import com.midador.core.WakeLockHelper;
import com.midador.request.SessionsEndRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class GcmService extends IntentService {

	public GcmService() {
		super("GcmService");
	}

	/**
	 * Unrecognized or missing signal values are ignored.
	 */
	private void dispatchSignal(Bundle data) {
		Context ctx = getApplicationContext();
		AppPreferences prefs = AppPreferences.getInstance(ctx);
		if (AppUtils.isNullOrEmpty(prefs.getPassword())) {
			return;
		}
		String signal = data.getString("signal");
		if ("1".equals(signal)) {
			handleCallSignal(data, prefs, ctx);
		} else if ("2".equals(signal)) { 
			broadcastAnswer(data);
		} else if ("6".equals(signal)) {
			broadcastBye(data);
		} else if ("7".equals(signal)) {
			broadcastDeny(data);
		} else if ("8".equals(signal)) {
			broadcastSdp(data);
		}
	}

	/**
	 * Acts only when the decoded callto equals the account email. If the user is already in a
	 * call, it replies with a SessionsEndRequest with reason 3 and stops. A caller with a negative
	 * rating is dropped silently. Otherwise it stores the caller as a kind-2 row stamped with the
	 * current time, and only if the insert returns a value above -1 does it wake the screen and
	 * start BTIncoming with the row, caller, session, timestamp and bearer extras.
	 */
	private void handleCallSignal(Bundle data, AppPreferences prefs, Context ctx) {
		String user = prefs.getAccount().email;
		if (!AppUtils.isNullOrEmpty(user)) {
			String callto = AppUtils.decodePrefixedString(data.getString("callto"));
			if (user.equals(callto)) {
				String sesId = data.getString("ses_handle");
				String rugi  = data.getString("rugi");
				if (AppUtils.isInCall(ctx)) {
					sendSessionNotification(sesId, rugi, 3);
					return;
				}
				MidadorDbHelper db = MidadorDbHelper.getInstance(ctx);
				CallRow call = AppUtils.parseUserJson(data.getString("ru_row"));
				if (db.hasNegativeRate(call.personId)) {
					return;
				}
				call.sessionHandle = sesId;
				call.kind = 2;
				call.firstTs = System.currentTimeMillis();
				long result = db.insertPerson(call, 2);
				if (result > -1L) {
					WakeLockHelper.acquireBrightWakeLock(ctx);
					Intent in = new Intent(getApplicationContext(), BTIncoming.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					in.putExtra("rowid"      , call.rowId);
					in.putExtra("rui"        , call.personId);
					in.putExtra("rugi"       , rugi);
					in.putExtra("ses_handle" , sesId);
					in.putExtra("ts1"        , call.firstTs);
					in.putExtra("bearer"     , data.getString("bearer"));
					startActivity(in);
					// The bright wake lock is released as soon as startActivity returns.
					WakeLockHelper.releaseBrightWakeLock();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Wraps the single session and target into one-element lists, the form SessionsEndRequest
	 * takes.
	 */
	private void sendSessionNotification(String sessionId, String target, int reason) {
		ArrayList<String> sesList   = new ArrayList<String>();
		ArrayList<String> targetIds = new ArrayList<String>();
		sesList.add(sessionId);
		targetIds.add(target);
		new SessionsEndRequest(getApplicationContext(), sesList, targetIds, reason).start();
	}

	/**
	 * Each broadcast helper copies selected extras into a broadcast with the default category and
	 * an app-specific action.
	 */
	private void broadcastAnswer(Bundle data) {
		Intent out = new Intent();
		out.putExtra("ses_handle" , data.getString("ses_handle"));
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.setAction("com.midador.languagematcher.intent.action.CMDSIGNALANSWER");
		sendBroadcast(out);
	}

	private void broadcastBye(Bundle data) {
		Intent out = new Intent();
		out.putExtra("ses_handle" , data.getString("ses_handle"));
		out.putExtra("reason"     , data.getString("reason"));
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.setAction("com.midador.languagematcher.intent.action.SIGNALBYESS");
		sendBroadcast(out);
	}

	/**
	 * Deny carries the plural ses_handles key, unlike the other signals.
	 */
	private void broadcastDeny(Bundle data) {
		Intent out = new Intent();
		out.putExtra("ses_handles" , data.getString("ses_handles"));
		out.putExtra("reason"      , data.getString("reason"));
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.setAction("com.midador.languagematcher.intent.action.CMDSIGNALDENY");
		sendBroadcast(out);
	}

	private void broadcastSdp(Bundle data) {
		Intent out = new Intent();
		out.putExtra("ses_handle" , data.getString("ses_handle"));
		out.putExtra("data"       , data.getString("data"));
		out.addCategory(Intent.CATEGORY_DEFAULT);
		out.setAction("com.midador.languagematcher.intent.action.CMDSIGNALSDP");
		sendBroadcast(out);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Bundles with no extras skip dispatch but still release the wake lock below.
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any other message types
			 * are ignored.
			 */
			if ("send_error".equals(messageType)) {
				Log.i("GcmService", "Send error: " + extras.toString());
			} else if ("deleted_messages".equals(messageType)) {
				Log.i("GcmService", "Deleted messages on server: " +
						extras.toString());
			} else if ("gcm".equals(messageType)) {
				dispatchSignal(extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
