/*
 * Runs the call screen for one peer: it loads the peer's contact row from the local database,
 * shows their profile, call history and rating controls, and drives a WebRTC call through the
 * CallState object held in callState. Each call intent goes through handleIntent, which replaces
 * callSession and starts an AnsweringState for incoming calls, while outgoing calls start from
 * callOrHangup with an InitiateState. Rating, status and session reports go to BTService as
 * intents tagged with a numeric svc_cmd. The activity also listens for eleven broadcast actions
 * through a receiver. A static weak reference, a notification with id 2, banner ads, a phone-state
 * listener and a message handler are set up in onCreate and released in onDestroy.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import com.midador.adapters.PersonCallLogAdapter;
import com.midador.core.AppUtils;
import com.midador.core.BannerAd;
import com.midador.core.MidadorDbHelper;
import com.midador.core.CallRow;
import com.midador.core.Callback;
import com.midador.core.MessageListener;
import com.midador.core.WakeLockHelper;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;

public class BTRtcActivity extends BaseActivity {
	/**
	 * A WeakReference, so the static field does not keep a destroyed activity from being
	 * collected. getActivityRef returns null once it is cleared or collected.
	 */
	private static WeakReference activityRef = null;
	/**
	 * The current call state. It is null when no call is in progress, and endCall, toggleHold and
	 * onBackPressed test for that.
	 */
	CallState callState;
	/**
	 * Replaced by a fresh CallSession on every handleIntent. Anything still held by the old one
	 * must be released before that happens.
	 */
	CallSession callSession;
	CallRow peer;
	android.support.v4.app.NotificationCompat.Builder notification;
	TextView reasonText;
	TextView statusText;
	TextView statusTopText;
	ProgressBar statusProgress;
	boolean flagPending;
	
	ArrayList receivedSignals = new ArrayList();
	ArrayList<JsonPayload> pendingItems = new ArrayList<JsonPayload>();
	private PersonCallLogAdapter adapter;
	private RtcCallStateListener callStateListener;
	private BannerAd adManager;
	private Callback adListener = new RtcReadyCallback(this);
	boolean muted = false;
	GAEChannelClient channelClient;
	final ChannelListener channelCallback = new GaeJavascriptBridge(this);
	/**
	 * Set to null in onDestroy, which is why sendMessage, sendMessageDelayed and cancelMessages
	 * check it first.
	 */
	ActivityHandler messageHandler = new ActivityHandler(this);
	final MessageListener sessionListener = new HandlerMessageSender(this);
	
	public static void setActivityRef(Activity instance) {
		activityRef = new WeakReference(instance);
	}
	
	/**
	 * The first call creates the history adapter and binds it to the list. Later calls reload it
	 * only when the peer id differs from the loaded one. updateFlipIcon reads adapter.getCount(),
	 * so this must run before it.
	 */
	private void addEntry(String rui, long connectStart) {
		if (adapter == null) {
			adapter = new PersonCallLogAdapter(dbHelper, rui, connectStart);
			ListView lv = (ListView)findViewById(R.id.lv_list);
			lv.setAdapter(adapter);
		} else if (!adapter.isSameNumber(rui)) {
			updateEntry(rui, connectStart);
		}
	}
	
	void updateEntry(String rui, long connectStart) {
		adapter.load(rui, connectStart);
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			findViewById(R.id.iv_flip).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Asks BTService to rate the peer (svc_cmd 108). It returns false without sending anything
	 * when checkLogin fails.
	 */
	final boolean sendRateRequest(int type, String desc) {
		boolean result = true;
		if (!checkLogin(true, true)) {
			result = false;
		} else {
			Intent intent = new Intent(getApplicationContext(), BTService.class);
			intent.putExtra("svc_cmd", 108);
			intent.putExtra("rui", peer.personId);
			intent.putExtra("type", type);
			// Type 1 carries the peer's profile and type -2 carries the description. Other types
			// send only rui and type. The progress shown here is hidden in handleRateResult.
			if (type == 1) {
				intent.putExtra("country", peer.country);
				intent.putExtra("sname", peer.screenName);
				intent.putExtra("sex", peer.sex);
				intent.putExtra("yob", peer.yearOfBirth);
			} else if (type == -2) {
				intent.putExtra("desc", desc);
			}
			startService(intent);
			showProgress();
		}
		return result;
	}
	
	/**
	 * Returns true when the current session handle appears in the intent's JSON array
	 * "ses_handles". A missing session handle gives false. Malformed JSON is logged and also gives
	 * false.
	 */
	boolean isHandleInSession(Intent intent) {
		if (callSession.sessionHandle != null) {
			try {
				JSONArray handles = new JSONArray(intent.getStringExtra("ses_handles"));
				int size = handles.length();
				for (int i = 0; i < size; i++) {
					if (callSession.sessionHandle.equals(handles.getString(i))) {
						return true;
					}
				}
			} catch (Exception e) {
				Log.w("RtcAct", e.toString());
			}
		}
		return false;
	}
	
	public static Activity getActivityRef() {
		return activityRef == null ? null : (Activity)activityRef.get();
	}
	
	/**
	 * Runs only while the window has focus and the banner reports failure. Hiding and then showing
	 * the banner again retries the load.
	 */
	final void restartAds() {
		if (hasWindowFocus && adManager != null && adManager.isFailed()) {
			pauseAds(); 
			resumeAds();
		}
	}
	
	/**
	 * The listener is stored so onDestroy can unregister it with LISTEN_NONE.
	 */
	private void listenPhoneState() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		callStateListener = new RtcCallStateListener(this);
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Turns the peer's raw UTC offset in milliseconds into the remote local time plus its
	 * difference from this device. For example, a peer at +9h and a device at 0 give calcOffset
	 * 32400000, diff 540 minutes, so 9 hours and no minutes are appended after "+". A gap of
	 * -5h30m gives diff 330, so 5 hours and then 30 minutes follow "-".
	 */
	String formatTimeZone(int tzOffset) {
		String text;
		int calcOffset = tzOffset - TimeZone.getDefault().getRawOffset();
		if (calcOffset == 0) { //Same time zone
			text = getString(R.string.same_time_zone);
		} else {
			long remoteTime = System.currentTimeMillis() + calcOffset;
			StringBuilder sb = new StringBuilder();
			sb.append(DateFormat.format(getString(R.string.remote_time_format), remoteTime)).append(" ");
			sb.append("(");
			if (calcOffset > 0) { 
				sb.append("+");
			} else {
				sb.append("-");
			}
			// Math.abs is applied after the division, so the sign is only carried by the "+" or
			// "-" above. Sub-minute remainders are dropped.
			int diff = Math.abs(calcOffset / 60000);
			int hours = diff / 60;
			if (hours > 0) {
				sb.append(getString(R.string.dd_hour, hours));
			}
			int mins = diff % 60;
			if (mins > 0) {
				sb.append(getString(R.string.dd_min, mins));
			}
			text = sb.append(")").toString();
		}
		return text;
	}
	
	void sendMessageDelayed(int what, long delay) {
		if (messageHandler != null) {
			messageHandler.sendEmptyMessageDelayed(what, delay);
		}
	}
	
	/**
	 * Rebuilds the screen for the call described by the intent. Defaults are rowid -1 and ltag 1,
	 * and signal "2" marks an incoming call. The order matters: peer must be set before
	 * showPeerInfo, and addEntry must create the adapter before updateFlipIcon reads its count.
	 */
	void handleIntent(Intent intent) {
		callSession = new CallSession();
		if (dbHelper == null) {
			dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
		}
		long rowId = intent.getLongExtra("rowid", -1);
		int ltag = intent.getIntExtra("ltag", 1);
		boolean startCall = intent.getBooleanExtra("log_first", false);
		boolean incoming = "2".equals(intent.getStringExtra("signal"));
		callSession.sessionHandle = intent.getStringExtra("ses_handle");
		callSession.connectTime = intent.getLongExtra("ts1", -1);
		callSession.bearer = intent.getIntExtra("bearer", 0);
		callSession.remoteGcmId = intent.getStringExtra("rugi");
		
		CallRow peer2 = dbHelper.getPersonByRowId(rowId, ltag);        
		// When the same person calls again, the fresh database row is compared with the one still
		// shown, so profile changes are saved before peer is overwritten.
		if (incoming && peer != null && peer2.personId.equals(peer.personId)) {
			//Compare contact info then update the contact DB.
			applyPeerChanges(peer2);
		}
		peer = peer2;
		
		if (startCall) {
			dbHelper.clearPersonDetails(peer.personId, peer.firstTs);
		}
		// For calls that are not incoming, the call-specific fields of the loaded row are reset so
		// nothing from an earlier call is shown or reused.
		if (!incoming) {
			peer.sessionHandle = null;
			peer.firstTs = -1;
			peer.secondTs = -1;
			peer.thirdTs = -1;
			peer.kind = peer.duration = peer.reason = 0;
		}
		showPeerInfo(peer);
		
		addEntry(peer.personId, callSession.connectTime);
		updateRateIcons(callSession.sessionHandle, peer.rateType);
		// A negative rateType marks a blocked peer, and then the call button starts disabled.
		boolean rated = peer.rateType >= 0;
		setButtonsEnabled(rated, false, false);
		updateFlipIcon(startCall);
		
		if (incoming) {
			callSession.initiator = false;
			callState = new AnsweringState(this);
			callState.start();
		}
	}
	
	/**
	 * The flip view's tag records the current face. "0" means the info layout is showing, so the
	 * click switches to the list and stores "1". Any other tag, including null, switches back to
	 * the info layout and stores "0".
	 */
	void toggleListView(View flipView) {
		LinearLayout layout = (LinearLayout)findViewById(R.id.layout_basic_infos);
		ListView lv = (ListView)findViewById(R.id.lv_list);
		boolean toList = "0".equals(flipView.getTag());
		flipView.setTag(toList ? "1" : "0");
		
		layout.setVisibility(toList ? View.GONE : View.VISIBLE);
		lv.setVisibility(toList ? View.VISIBLE : View.GONE);
	}
		
	/**
	 * Each field that differs from the row shown is passed to the database update, and unchanged
	 * fields are passed as null. The update and the main-list reset happen only when at least one
	 * field changed.
	 */
	void applyPeerChanges(CallRow contact) {
		String screenName = !peer.screenName.equals(contact.screenName) ? contact.screenName : null;
		String greeting = !peer.greeting.equals(contact.greeting) ? contact.greeting : null;
		String nls = !peer.nativeLanguages.equals(contact.nativeLanguages) ? contact.nativeLanguages : null;
		String tls = !peer.targetLanguages.equals(contact.targetLanguages) ? contact.targetLanguages : null;
		String latestTs = !peer.latestTs.equals(contact.latestTs) ? contact.latestTs : null;
		if (screenName != null || greeting != null || nls != null || tls != null || latestTs != null) {
			dbHelper.updatePersonByIdAndLtag(peer.personId, screenName, greeting, nls, tls, latestTs, peer.ltag);
			sendResetMainAdapter();
		}
	}
	
	//Reads STUN/TURN servers and optional constraints from the JSON config
	void parseIceConfig(String config) {
		// STUN entries are parsed with index -1, so all of them are kept. TURN entries are cut off
		// at "t_index", which defaults to 0, so with no index only the first TURN entry's URLs are
		// used. TURN servers are appended after any STUN servers. A JSON error keeps whatever was
		// already stored in callSession.
		if (!AppUtils.isNullOrEmpty(config)) {
			try {
				JSONObject obj = new JSONObject(config);
				if (!obj.isNull("stun_servers")) {
					String stunServers = obj.getString("stun_servers");
					if (!AppUtils.isNullOrEmpty(stunServers)) {
						callSession.iceServers = parseTurnServers(stunServers, -1);
					}
				}
				LinkedList turnServers = null;
				int turnIndex = !obj.isNull("t_index") ? obj.getInt("t_index") : 0;
				if (!obj.isNull("turn_servers")) {
					String turnJson = obj.getString("turn_servers");
					if (!AppUtils.isNullOrEmpty(turnJson)) {
						turnServers = parseTurnServers(turnJson, turnIndex);
					}
				}
				if (turnServers != null && turnServers.size() > 0) {
					if (callSession.iceServers == null) {
						callSession.iceServers = turnServers;
					} else {
						for (int i = 0; i < turnServers.size(); i++) {
							callSession.iceServers.add(turnServers.get(i));
						}
					}
				}
				if (!obj.isNull("opt_consts")) {
					String optConsts = obj.getString("opt_consts");
					if (!AppUtils.isNullOrEmpty(optConsts)) {
						callSession.optionalConstraints = parseOptions(optConsts);
					}
				}
			} catch (JSONException e) {
				Log.w("RtcAct", e.toString());
			}
		}
	}
	
	/**
	 * During a session (non-empty handle) both icons are hidden. Otherwise a negative rateType
	 * shows only the unblock icon, and any other value shows only the rate icon.
	 */
	void updateRateIcons(String sessionHandle, int rateType) {
		ImageView rateIcon = (ImageView)findViewById(R.id.iv_rate);
		ImageView unblockIcon = (ImageView)findViewById(R.id.iv_unblock);
		if (sessionHandle != null && sessionHandle.length() > 0) {
			rateIcon.setVisibility(View.GONE);
			unblockIcon.setVisibility(View.GONE);
		} else if (rateType < 0) {
			rateIcon.setVisibility(View.GONE);
			unblockIcon.setVisibility(View.VISIBLE);
		} else {
			rateIcon.setVisibility(View.VISIBLE);
			unblockIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A null argument leaves that header field unchanged.
	 */
	void updateHeaderTexts(String screenName, String greeting, String nativeLangs, String targetLangs) {
		if (screenName != null) {
			((TextView)findViewById(R.id.tv_screen_name)).setText(screenName);
		}
		if (greeting != null) {
			((TextView)findViewById(R.id.tv_greeting)).setText(greeting);
		}
		if (nativeLangs != null) {
			((TextView)findViewById(R.id.tv_nls)).setText(LanguageUtils.getLanguageNames(getApplicationContext(), nativeLangs, null));
		}
		if (targetLangs != null) {
			((TextView)findViewById(R.id.tv_tls)).setText(LanguageUtils.getLanguageNames(getApplicationContext(), targetLangs, null));
		}
	}
	
	/**
	 * The builder is created once and reused, so the ticker and the content intent are set only
	 * the first time. Later calls change only the priority and the text. Id 2 is the same one
	 * cancelled in onWindowFocusChanged and onDestroy.
	 */
	void showNotification(String title, boolean ongoing) {
		if (notification == null) {
			Intent intent = new Intent(getApplicationContext(), BTRtcActivity.class);
			intent.putExtra("from", "notification");
			// Tapping delivers this intent with "from" = "notification". A running top instance
			// gets it in onNewIntent, where without signal "2" it only closes the dialog and the
			// progress. A newly created instance finishes at once in onCreate.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			PendingIntent pi = 
				PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.ic_noti)
				.setContentTitle(getApplicationContext().getString(R.string.app_name))
				.setWhen(0L)
				.setAutoCancel(true);
			if (ongoing) {
				notification.setTicker(title);
			}
			notification.setContentIntent(pi);
		}
		// 2 and 0 are the NotificationCompat values for maximum and default priority.
		notification.setPriority(ongoing ? 2 : 0);
		notification.setContentText(title);
		
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(2, notification.build());
	}

	/**
	 * Joins the warnings with newlines between them and none at the end. With three items, size
	 * falls 3→2→1 as the first two get a newline, and the last is appended bare. A null list
	 * leaves the text unchanged.
	 */
	void showWarnings(ArrayList warnings) {
	    if (warnings != null) {
	        int size = warnings.size();
	        StringBuilder sb = new StringBuilder();
	        @SuppressWarnings("unchecked")
            Iterator<String> i = warnings.iterator();
	        while (i.hasNext()) {
	            sb.append(i.next());
	            if (size > 1) {
	                --size;
	                sb.append("\n");
	            }
	        }
	        ((TextView)findViewById(R.id.tv_warning_noti)).setText(sb.toString());
	    }
	}
	
	/**
	 * When enabled, the call icon is blue while there is no session handle (place a call) and red
	 * while there is one (end the call). Disabled controls are grey.
	 */
	void setButtonsEnabled(boolean callEnabled, boolean muteEnabled, boolean holdEnabled) {
		findViewById(R.id.layout_call).setEnabled(callEnabled);
		TextView tv = (TextView)findViewById(R.id.tv_call);
		if (callEnabled) {
			tv.setTextColor(callSession.sessionHandle == null ? 0xFF33CCFF : 0xFFFF0000);
		} else {
			tv.setTextColor(0xFF808080);
		}
		((TextView)findViewById(R.id.tv_call_label)).setEnabled(callEnabled);

		findViewById(R.id.layout_mute).setEnabled(muteEnabled);
		tv = (TextView)findViewById(R.id.tv_mute);
		tv.setEnabled(muteEnabled);
		tv.setTextColor(muteEnabled ? 0xFFFFFFFF : 0xFF808080);
		((TextView)findViewById(R.id.tv_mute_label)).setEnabled(muteEnabled);
		
		// The hold container follows muteEnabled, while the hold icon and label follow holdEnabled.
		findViewById(R.id.layout_hold).setEnabled(muteEnabled);
		tv = (TextView)findViewById(R.id.tv_hold);
		tv.setEnabled(holdEnabled);
		tv.setTextColor(holdEnabled ? 0xFFFFFFFF : 0xFF808080);
		((TextView)findViewById(R.id.tv_hold_label)).setEnabled(holdEnabled);
	}

	/**
	 * Each key of the JSON object becomes one ConstraintPair, with its value read as a string. On
	 * a parse error the pairs collected so far are returned.
	 */
	ArrayList parseOptions(String opt) {
		ArrayList options = new ArrayList();
		try {
		    JSONObject obj = new JSONObject(opt);
	        Iterator<String> i = obj.keys();
	        while (i.hasNext()) {
	            ConstraintPair cp = new ConstraintPair();
	            cp.key = i.next();
	            cp.value = obj.getString(cp.key);
	            options.add(cp);
	        }
		} catch (JSONException e) {
		    Log.w("RtcAct", e.toString());
		}
		return options;
	}
	
	/**
	 * Each array entry must have a "url" array. Every URL in it becomes its own IceServer that
	 * shares the entry's username and credential, which default to "". A non-negative n stops
	 * after entry n is added, so n = 1 keeps entries 0 and 1. On a JSON error the servers parsed
	 * so far are returned.
	 */
	LinkedList parseTurnServers(String iceServerJson, int n) {
		LinkedList result = new LinkedList();
		try {
			JSONArray servers = new JSONArray(iceServerJson);
			int size = servers.length();
			for (int i = 0; i < size; i++) {
				JSONObject server = servers.getJSONObject(i);
				String username = server.has("username") ? server.getString("username") : "";
				String credential = server.has("credential") ? server.getString("credential") : "";
				JSONArray serverUrls = server.getJSONArray("url");
				int serverUrlLen = serverUrls.length();
				for (int k = 0; k < serverUrlLen; k++) {
					String serverUrl = serverUrls.getString(k);
					PeerConnection.IceServer ise = new PeerConnection.IceServer(serverUrl, username, credential);
					result.add(ise);
				}
				if (n >= 0 && i == n) { //Stop at the requested server index
					break;
				}
			}
		} catch (JSONException e) {
			Log.w("RtcAct", e.toString());
		}	
		return result;
	}

	void setSexIcon(int rateType) {
		((ImageView)findViewById(R.id.iv_sex)).setImageResource(AppUtils.getPersonIcon(rateType));
	}

	/**
	 * Closes the progress opened by sendRateRequest. rc 0 is success, and the screen is updated
	 * only if the result is for the peer now shown, though the main list is reset in either case.
	 * Other codes go to handleError first, and a toast is shown only when it does not handle them.
	 */
	void handleRateResult(Intent intent) {
		hideProgress();
		int rc = intent.getIntExtra("rc", -1);
		if (rc == 0) {
			String rui = intent.getStringExtra("rui");
			if (peer.personId.equals(rui)) {
				peer.rateType = intent.getIntExtra("type", 0);
				setSexIcon(peer.rateType);
				updateRateIcons(callSession.sessionHandle, peer.rateType);
				setButtonsEnabled(peer.rateType >= 0, false, false);
			}
			sendResetMainAdapter();
		} else if (!handleError(rc, intent.getStringExtra("sys_arg"))) {
			AppUtils.showToast(getApplicationContext(), rc);
		}
	}
	
	/**
	 * Sex 0 gets a pink background and other values blue. Age is the current year minus
	 * yearOfBirth. A tzOffset of -1 hides the time-zone line.
	 */
	void showPeerInfo(CallRow contact) {
		int year = AppUtils.currentYear();
		findViewById(R.id.layout_sex).setBackgroundColor(contact.sex == 0 ? 0xFFFFC0CB : 0xFF87CEEB);
		setSexIcon(contact.rateType);
		((TextView)findViewById(R.id.tv_age)).setText(String.valueOf(year - contact.yearOfBirth));
		((ImageView)findViewById(R.id.iv_flag)).setImageResource(CountryUtils.getCountryFlag(getApplicationContext(), contact.country));
		((TextView)findViewById(R.id.tv_country_name)).setText(CountryUtils.getCountryName(getApplicationContext(), contact.country));
		TextView tv = (TextView)findViewById(R.id.tv_tz);
		if (contact.tzOffset != -1) {
			tv.setText(formatTimeZone(contact.tzOffset));
		} else {
			tv.setVisibility(View.GONE);
		}
		((TextView)findViewById(R.id.tv_screen_name)).setText(contact.screenName);
		TextView nlsText = (TextView)findViewById(R.id.tv_nls);
		TextView tlsText = (TextView)findViewById(R.id.tv_tls);
		nlsText.setText(LanguageUtils.getLanguageNames(getApplicationContext(), contact.nativeLanguages, null));
		tlsText.setText(LanguageUtils.getLanguageNames(getApplicationContext(), contact.targetLanguages, null));
		tv = (TextView)findViewById(R.id.tv_greeting);
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setText(contact.greeting);
	}
	
	/**
	 * Relies on addEntry having created the adapter. The icon is shown only when the history has
	 * entries.
	 */
	void updateFlipIcon(boolean toList) {
		ImageView iv = (ImageView) findViewById(R.id.iv_flip);
		if (toList) {
			toggleListView(iv);
		}
		iv.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Blue text marks the held state.
	 */
	void setHoldState(boolean hold, boolean enabled) {
		LinearLayout layout_hold = (LinearLayout)findViewById(R.id.layout_hold);
		TextView tv = ((TextView)findViewById(R.id.tv_hold));
		if (hold) {
			tv.setTextColor(0xFF33CCFF);
		} else {
			tv.setTextColor(0xFFFFFFFF);
		}
		layout_hold.setEnabled(enabled);
	}
	
	void setCallButton(boolean showCall) {
		TextView tv = ((TextView)findViewById(R.id.tv_call));
		TextView label = ((TextView)findViewById(R.id.tv_call_label));
		if (showCall) {
			tv.setTextColor(0xFF33CCFF);
			tv.setText(R.string.font_call);
			label.setText(R.string.call);
		} else {
			tv.setTextColor(0xFFFF0000);
			tv.setText(R.string.font_endcall);
			label.setText(R.string.call_end);
		}
	}
	
	/**
	 * Sends svc_cmd 122 with the status. It returns false, and sends nothing, when checkLogin
	 * fails.
	 */
	boolean sendStatusCommand(int status) {
		if (checkLogin(false, false)) {
			Intent intent = new Intent(getApplicationContext(), BTService.class);
			intent.putExtra("svc_cmd", 122);
			intent.putExtra("status", status);
			startService(intent);
			return true;
		} else {
			return false;
		}
	}
	
	void sendMessage(int what) {
		if (messageHandler != null) {
			messageHandler.sendEmptyMessage(what);
		}
	}

    void setWarningVisible(boolean show) {
    	((TextView)findViewById(R.id.tv_warning_noti)).setVisibility(show ? View.VISIBLE : View.GONE);
    }

	void cancelMessages(int what) {
		if (messageHandler != null) {
			messageHandler.removeMessages(what);
		}
	}
	
	/**
	 * Does nothing unless connected with a local stream. Audio is toggled on pc2 when it exists,
	 * otherwise on pc1, and muted records the new state only when the change was applied.
	 */
	void setMute(boolean mute) {
		if (callSession.connected && canMute()) {
			((TextView)findViewById(R.id.tv_mute)).setTextColor(mute ? 0xFF33CCFF : 0xFFFFFFFF); 
			(callSession.pc2 == null ? callSession.pc1 : callSession.pc2).setAudioEnabled(!mute);
			muted = mute;
		}
	}

	void pauseAds() {
		if (adManager != null) {
			adManager.hide();
		}
	}

	/**
	 * A window without focus also keeps the banner hidden.
	 */
	void resumeAds() {
		// Ads stay hidden while the call is connected.
		if (hasWindowFocus && !callSession.connected && adManager != null) {
			adManager.show();
		}
	}

	/**
	 * The reference is cleared so a repeated call does nothing.
	 */
	void stopChannel() {
		if (channelClient != null) {
			channelClient.close();
			channelClient = null;
		}
	}

	/**
	 * Both peer connections are closed before their factory is disposed. Each field is set to
	 * null, so a second call, such as the one from onDestroy after onNewIntent, does nothing.
	 */
	void releaseCallResources() {
		if (callSession == null) return;
		
		if (callSession.pc2 != null) {
			callSession.pc2.close();
			callSession.pc2 = null;
		}
		if (callSession.pc1 != null) {
			callSession.pc1.close();
			callSession.pc1 = null;
		}
		if (callSession.peerFactory != null) {
			callSession.peerFactory.dispose();
			callSession.peerFactory = null;
		}
	}

	public boolean isCallAccepted() {
		return callSession.accepted;
	}
	
	/**
	 * Applies the icon font to the three control glyphs and keeps the status views that call
	 * states and endCall use.
	 */
	void initViews() {
		((TextView)findViewById(R.id.tv_call)).setTypeface(store.font);
		((TextView)findViewById(R.id.tv_mute)).setTypeface(store.font);
		((TextView)findViewById(R.id.tv_hold)).setTypeface(store.font);

		statusTopText = (TextView)findViewById(R.id.tv_status_top);
		statusText = (TextView)findViewById(R.id.tv_status);
		reasonText = (TextView)findViewById(R.id.tv_reason);
		statusProgress = (ProgressBar)findViewById(R.id.pb_status);
	}
	
	/**
	 * The receiver is stored in authReceiver and registered through registerAuthReceiver with the
	 * default category.
	 */
	void registerActionReceiver() {
		authReceiver = new IntentActionReceiver(this);
		
		IntentFilter filter = new IntentFilter("com.midador.languagematcher.intent.action.CMDSIGNALDENY");
		filter.addAction("com.midador.languagematcher.intent.action.SIGNALBYESS");
		filter.addAction("com.midador.languagematcher.intent.action.CMDSIGNALANSWER");
		filter.addAction("com.midador.languagematcher.intent.action.CMDSIGNALSDP");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQINITIATE");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQCALLING");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQANSWER");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQSENDTOGAECH");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQPUSHSDP");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQRATE");
		filter.addAction("com.midador.languagematcher.intent.action.BRESETMAINADAPTER");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerAuthReceiver(filter);
	}

	/**
	 * Resets the controls to the idle "call" look and drops the state. A peer status of 0 closes
	 * the screen. Otherwise it stays open with ads back and the warning hidden.
	 */
	void endCall() {
		statusText.setVisibility(View.VISIBLE);
		updateRateIcons(callSession.sessionHandle, peer.rateType);
		setCallButton(true);
		setButtonsEnabled(true, false, false);
		callState = null;
		
		if (peer.status == 0) {
			finish();
		} else {
			resumeAds();
			setWarningVisible(false);
		}
	}

	/**
	 * Only the connected and on-hold states can toggle hold, and neither may do so while a regular
	 * phone call is off hook. The toast explains that refusal. Any other state, or none, returns
	 * false.
	 */
	boolean toggleHold() {
		if (callState == null) {
			return false;
		} else if (callState.getLogTag().equals("SSConnected")) {
			if (((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				Toast.makeText(getApplicationContext(), R.string.cannot_in_voice_call, Toast.LENGTH_LONG).show();
				return false;
			}
			return ((ConnectedState)callState).requestHold(false);
		} else if (callState.getLogTag().equals("SSOnHold")) {
			if (((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				Toast.makeText(getApplicationContext(), R.string.cannot_in_voice_call, Toast.LENGTH_LONG).show();
				return false;
			}
			return ((OnHoldState)callState).endHoldCall();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 7 closes this screen when the returned "result" is 1.
		switch (requestCode) {
		case 7:
			if (resultCode == RESULT_OK) {
				int result = data.getIntExtra("result", 0);
				if (result == 1) {
					finish();
				}
			}
			break;
			
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		// During a call, back does not leave the screen. It calls the state's checkTimeout.
		if (callState != null) {
			callState.checkTimeout();
		} else {
			super.onBackPressed();
		}
	}

	public void onClicks(View v) {
		switch (v.getId()) {
			case R.id.layout_call:
				callOrHangup();
				break;
				
			case R.id.layout_mute:
				setMute(!muted);
				break;
				
			case R.id.iv_rate:
				showRateDialog();
				break;
				
			case R.id.iv_flip:
				toggleListView(v);
				break;

			case R.id.layout_hold:
				toggleHold();
				break;
				
			case R.id.iv_unblock:
				showConfirm(R.string.unblock, R.string.unblock_confirm, new ResultCallbackAdapter(this));
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.activity_rtc);
		
		Intent intent = getIntent();
		String from = intent.getStringExtra("from");
		
		// A notification tap that creates a new instance only finishes it, so the reference, ads
		// and receiver are not set up again.
		if (from != null && from.equals("notification")) { 
			finish();
			return;
		}

		// The order matters: views and ads exist before handleIntent fills them and may start
		// AnsweringState.
		setActivityRef(this);
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.layout_ad);
		adManager = new BannerAd(this, adLayout, store, adListener);
		
		initViews();
		handleIntent(intent);
		registerActionReceiver();
		
		listenPhoneState();
	}
	
	@Override
	protected void onDestroy() {
		// An instance a notification tap started closed at once in onCreate; the running call's
		// wake lock, notification, reference and resources are not its own.
		if ("notification".equals(getIntent().getStringExtra("from"))) {
			super.onDestroy();
			return;
		}
		if (callStateListener != null) {
			((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// The wake lock, the notification, the phone listener and the history adapter are released
		// before the call resources.
		WakeLockHelper.releasePartialWakeLock();
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(2);
		if (adapter != null) {
			adapter.close();
			adapter = null;
		}
		super.onDestroy();
		setActivityRef(null);
		
		releaseCallResources();
		stopChannel();
		
		if (messageHandler != null) {
			// Pending messages are dropped and the handler cleared so no delayed message runs
			// against a destroyed activity.
			messageHandler.removeCallbacksAndMessages(null);
			messageHandler = null;
		}
		pauseAds();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Any open dialog and progress are closed for every new intent, not only for new calls.
		if (dialog != null) {
			dialog.dismiss();
		}
		hideProgress();
		String signal = newIntent.getStringExtra("signal");
		// A new incoming call ("2") replaces the current one. The old call is terminated and its
		// peers released here because handleIntent replaces callSession, which would leave the old
		// connections unreachable.
		if (signal != null && signal.equals("2")) {
			if (callState != null) {
				callState.cleanup();
				callState.sendTerminate(3);
				releaseCallResources();
			}
			handleIntent(newIntent);
		}
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus shows the ads and removes the notification. Losing focus hides the ads and
		// re-runs the current state's onEnter if it has not finished.
		if (hasFocus) {
			resumeAds();
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(2);
		} else {
			pauseAds();
			if (callState != null && !callState.finished && callSession != null) {
				callState.onEnter();
			}
		}
	}

	boolean canMute() {
		// && binds tighter than ||, so this reads pc1.hasLocalStream() || (pc2 != null
		// && pc2.hasLocalStream()). pc1 must be non-null whenever connected is true.
		return (callSession.connected && (callSession.pc1.hasLocalStream() || callSession.pc2 != null && callSession.pc2.hasLocalStream()));
	}
	
	/**
	 * With no session handle a tap places a new call after a login check. Otherwise it hangs up
	 * the current call with code 1.
	 */
	void callOrHangup() {
		if (callSession.sessionHandle == null) {
			if (checkLogin(true, true)) {
				callState = new InitiateState(this, null);
				callState.start();
			}
		} else {
			callState.hangup(1);
		}        
	}
	
	/**
	 * Fills the shared dialog with three choices. The friend choice is hidden when the peer
	 * already has rateType 1. The reason field's tag starts at 1, and the listeners below use it
	 * when the choice changes.
	 */
	void showRateDialog() {
		View root = inflateLayout(R.layout.dlg_rate, R.id.dlg_rate);

		ImageView imageFriend = (ImageView)root.findViewById(R.id.iv_radio_friend);
		ImageView imageBlock = (ImageView)root.findViewById(R.id.iv_radio_block);
		ImageView imageSpam = (ImageView)root.findViewById(R.id.iv_radio_spam);
		EditText et_reason = (EditText)root.findViewById(R.id.et_desc);
		et_reason.setTag(Integer.valueOf(1));
		
		LinearLayout layout_friend = (LinearLayout)root.findViewById(R.id.layout_friend);
		if (peer.rateType == 1) {
			layout_friend.setVisibility(View.GONE);
		} else {
			layout_friend.setOnClickListener(new FirstRadioClickListener(this, imageFriend, imageBlock, imageSpam, et_reason));
		}
		
		LinearLayout layout_block = (LinearLayout)root.findViewById(R.id.layout_block);
		layout_block.setOnClickListener(new SecondRadioClickListener(this, imageFriend, imageBlock, imageSpam, et_reason));
		
		LinearLayout layout_spam = (LinearLayout)root.findViewById(R.id.layout_spam);
		layout_spam.setOnClickListener(new ThirdRadioClickListener(this, imageFriend, imageBlock, imageSpam, et_reason));

		Button btn_ok = (Button)root.findViewById(R.id.bt_ok);
		btn_ok.setOnClickListener(new DialogConfirmListener(this, et_reason));
		
		Button btn_cancel = (Button)root.findViewById(R.id.bt_cancel);
		btn_cancel.setOnClickListener(new RtcDialogDismissListener(this));
		
		dialog.setContentView(root);
		dialog.show();
	}
	
	/**
	 * Reports the session handle, its elapsed seconds and the direction to BTService with svc_cmd
	 * 123. It returns false when checkLogin fails.
	 */
	boolean sendSessionInfo() {
		if (checkLogin(false, false)) {
			Intent intent = new Intent(getApplicationContext(), BTService.class);
			intent.putExtra("svc_cmd", 123);
			intent.putExtra("ses_handle", callSession.sessionHandle);
			intent.putExtra("dur", callSession.elapsedSec);
			// Incoming calls set initiator to false and so report "mt".
			intent.putExtra("momt", callSession.initiator ? "mo" : "mt");
			startService(intent);
			return true;
		} else {
			return false;
		}
	}

	void clearFlagPending() {
		flagPending = false;
	}
	
	/**
	 * The first peer connection's factory is set up on a new thread rather than the UI thread.
	 */
	void startPc1Thread() {
		new Thread(new FactoryInitTask(this)).start();
	}
	
	/**
	 * The second peer connection is set up on its own new thread in the same way.
	 */
	void startPc2Thread() {
    	new Thread(new SecondaryConnectionTask(this)).start();
	}
}
