/*
 * Opens an outgoing call. start refuses while the phone is in a voice call. Otherwise it builds a
 * session handle, sends command 110 to BTService, stores the peer as a new person and shows the
 * calling UI under a partial wake lock. A successful 110 reply stores the own and remote rows and
 * starts the pc1 thread. With a channel token it selects bearer 1 and arms a 20000 ms timeout
 * (message 124); otherwise it moves straight to CallingState when bearer is 0. Messages 115 or 112
 * also lead to CallingState. Failed replies become hangup reasons through mapErrorCode.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.midador.core.AppUtils;
import com.midador.core.CallRow;
import com.midador.core.PersonName;
import com.midador.core.WakeLockHelper;
import com.midador.status.CallingStatusText;
import java.util.ArrayList;

public class InitiateState extends CallState {

	/**
	 * Filled from the 110 reply's "my_row" and handed on to CallingState.
	 */
	private String myRow;

	public InitiateState(BTRtcActivity activity, String myRow) {
		super(activity);
		logTag = "SSInitiate";
	}

	/**
	 * Code -105 gives 108. Code -101 gives 106 for session status 0, -11 or -12, 103 for status 2,
	 * and 5 for any other status; for example -101 with status 2 gives 103. Any other code is
	 * returned unchanged, and only the mapped codes mark the peer as status 0 and refresh the main
	 * list.
	 */
	private int mapErrorCode(int code, int status) {
		int mapped = 106;
		switch (code) {
			case -105: {
				mapped = 108;
				break;
			}
			case -101: {
				switch (status) {
					case -12:
					case -11:
					case 0: {
						break;
					}
					case 2: {
						mapped = 103;
						break;
					}
					default: {
						mapped = 5;
						break;
					}
				}
				break;
			}
			default: {
				return code;
			}
		}
		PersonName person = activity.dbHelper.getPersonNameById(activity.peer.personId);
		if (person != null) {
			activity.dbHelper.updatePersonStatus(person.rowId, 0);
			activity.peer.status = 0;
			activity.sendResetMainAdapter();
		}
		return mapped;
	}

	/**
	 * Each field of the parsed row is compared with the current peer. Only changed fields become
	 * non-null, so null passed on means "unchanged". The peer fields must be non-null for equals.
	 * A latest_ts change alone updates the person but not the session or header.
	 */
	private void applyRemoteRow(String userString) {
		// A null parse result leaves the database and the header untouched.
		CallRow user = AppUtils.parseUserJson(userString);
		if (user != null) {
			String screenName = null;
			String greeting = null;
			String nls = null;
			String tls = null;
			String latestTs = null;
			boolean personChanged = false;

			if (!activity.peer.screenName.equals(user.screenName)) {
				screenName = user.screenName;
			}
			if (!activity.peer.greeting.equals(user.greeting)) {
				greeting = user.greeting;
			}
			if (!activity.peer.nativeLanguages.equals(user.nativeLanguages)) {
				nls = user.nativeLanguages;
			}
			if (!activity.peer.targetLanguages.equals(user.targetLanguages)) {
				tls = user.targetLanguages;
			}
			if (!activity.peer.latestTs.equals(user.latestTs)) {
				latestTs = user.latestTs;
			}

			if (screenName != null || greeting != null || nls != null || tls != null) {
				personChanged = true;
				// Unchanged fields are passed as null. A changed screen name is also copied to the
				// rate entries for this peer.
				activity.dbHelper.updatePersonBySessionHandle(activity.callSession.sessionHandle, screenName, greeting, nls, tls);
				activity.updateHeaderTexts(screenName, greeting, nls, tls);
				if (screenName != null) {
					activity.dbHelper.updateRateNameByRui(activity.peer.personId, screenName);
				}
			}

			if (personChanged || latestTs != null) {
				activity.dbHelper.updatePersonByIdAndLtag(activity.peer.personId, screenName, greeting, nls, tls, latestTs, activity.peer.ltag);
				activity.sendResetMainAdapter();
			}
		}
	}

	/**
	 * Relies on myRow having been set by the 110 reply. Before such a reply it is still null.
	 */
	private void startCalling() {
		activity.callState = new CallingState(activity, myRow);
		activity.callState.start();
	}

	/**
	 * The connectTime set here is what ConnectedState.start later moves into talkTime. The peer is
	 * inserted with 2.
	 */
	private void saveCallStart() {
		activity.peer.sessionHandle = activity.callSession.sessionHandle;
		activity.peer.kind = 0;
		activity.callSession.connectTime = System.currentTimeMillis();
		activity.peer.firstTs = activity.callSession.connectTime;
		activity.dbHelper.insertPerson(activity.peer, 2);
	}

	private void showInitiateUi() {
		activity.updateRateIcons(activity.callSession.sessionHandle, 0);
		((RelativeLayout) activity.findViewById(R.id.layout_call_status)).setVisibility(View.VISIBLE);
		activity.statusText.setText(R.string.calling);
		activity.statusText.setVisibility(View.VISIBLE);
		activity.statusProgress.setVisibility(View.VISIBLE);
		activity.reasonText.setVisibility(View.GONE);
		activity.statusTopText.setVisibility(View.GONE);
		activity.setCallButton(false);
		if (!activity.hasWindowFocus) {
			activity.showNotification(activity.getString(R.string.calling), false);
		}
	}

	@Override
	public void start() {
		TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// CALL_STATE_OFFHOOK means a phone call is in progress. The attempt then ends with a toast
		// only: no service command is sent and no state changes.
		if (manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
			Toast.makeText(activity.getApplicationContext(), R.string.cannot_in_voice_call, Toast.LENGTH_LONG).show();
		} else {
			// Builds the handle from the username and the current milliseconds, so username u at
			// 12345 gives "u_12345".
			activity.callSession.sessionHandle = String.format("%s_%d", activity.store.getUsername(), System.currentTimeMillis());
			Intent intent = new Intent(activity.getApplicationContext(), BTService.class);
			intent.putExtra("svc_cmd", 110);
			intent.putExtra("ses_handle", activity.callSession.sessionHandle);
			intent.putExtra("rui", activity.peer.personId);
			activity.startService(intent);

			saveCallStart();
			showInitiateUi();
			// ConnectedState.start releases this lock on first connect.
			WakeLockHelper.acquirePartialWakeLock(activity);
		}
	}

	@Override
	protected void onHangup(int reason) {
		String endReason = CallingStatusText.getCallingStatus(activity.getApplicationContext(), activity.statusText, activity.reasonText, reason);
		if (!activity.hasWindowFocus) {
			activity.showNotification(endReason, true);
			Toast.makeText(activity, activity.getString(R.string.app_name) + " : " + endReason, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean handleCommand(int command, Intent intent) {
		if (super.handleCommand(command, intent)) {
			return true;
		}
		switch (command) {
			case 110: {
				// A reply without "rc" defaults to -1 and is treated as a failure.
				int rc = intent.getIntExtra("rc", -1);
				if (rc == 0) {
					myRow = intent.getStringExtra("my_row");
					applyRemoteRow(intent.getStringExtra("ru_row"));
					ArrayList<String> warnings = intent.getStringArrayListExtra("cwn");
					activity.showWarnings(warnings);
					activity.callSession.remoteGcmId = intent.getStringExtra("rugi");

					String channelToken = intent.getStringExtra("ch_token");
					// A non-empty token selects bearer 1 and creates the channel client. If no 115
					// arrives within 20000 ms, message 124 hangs up with 5. Without a token the
					// bearer keeps its current value.
					if (!AppUtils.isNullOrEmpty(channelToken)) {
						activity.callSession.bearer = 1;
						activity.channelClient = new GAEChannelClient(activity, channelToken, activity.channelCallback);
						activity.sendMessageDelayed(124, 20000L);
					}
					activity.parseIceConfig(intent.getStringExtra("pc_params"));

					activity.startPc1Thread();
					if (activity.callSession.bearer == 0) {
						startCalling();
					}
				} else {
					// Reason 5 stays when handleError deals with the error itself.
					int code = 5;
					String arg = intent.getStringExtra("sys_arg");
					if (!activity.handleError(rc, arg)) {
						code = mapErrorCode(rc, intent.getIntExtra("ses_status", 5));
						// Equal values mean mapErrorCode passed rc through unmapped, so the raw
						// code is toasted.
						if (code == rc) {
							AppUtils.showToast(activity.getApplicationContext(), rc);
						}
					}
					hangup(code);
				}
				return true;
			}
			default: {
				return false;
			}
		}
	}

	@Override
	protected void onEnter() {
		activity.showNotification(activity.getString(R.string.calling), false);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Message 115 is taken before the base class, and only while the state is not finished. It
		// cancels the timeout, falls back to bearer 0 and starts calling, then reaches the final
		// return true.
		if (!isFinished() && message.what == 115) {
			activity.cancelMessages(124);
			activity.callSession.bearer = 0;
			startCalling();
		} else if (super.handleMessage(message)) {
			return true;
		} else {
			switch (message.what) {
				// Message 13 is consumed here and leads to the final return true.
				case 13: {
					break;
				}
				case 112: {
					startCalling();
					return true;
				}
				case 124: {
					hangup(5);
					return true;
				}
				default: {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// Only bearer 1 ever posts 124, so the cancel is limited to that case.
		if (activity.callSession.bearer == 1) {
			activity.cancelMessages(124);
		}
	}
}
