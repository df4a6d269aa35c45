/*
 * Presents one or more incoming call invitations in a list, each tracked as a CallRecord. A
 * record's inviteTime encodes its state: positive while ringing, -1 once ended, and 0 after the
 * 80-second timeout. New invitations arrive through the launch intent or onNewIntent and are
 * appended, and handler message 1 rechecks timeouts every second while any call still rings.
 * Ringtone or vibration follows the device ringer mode, and while the window lacks focus a
 * notification with id 3 mirrors the state. Closing rejects every ringing call; answering opens
 * the call screen for one call and rejects the rest.
 */
package com.midador.languagematcher;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import com.midador.adapters.AlertListener;
import com.midador.adapters.AlertingAdapter;
import com.midador.core.MidadorDbHelper;

import java.util.ArrayList;

public class BTIncoming extends BaseActivity {
	/**
	 * Raw list of CallRecord entries shared with the adapter. This class only marks entries and
	 * never removes them, so ended calls stay listed.
	 */
	private ArrayList calls = new ArrayList();
	private AlertingAdapter callAdapter;
	private AlertListener callListener = new IncomingSessionListener(this);
	/**
	 * Row id of the most recent invitation received.
	 */
	long selectedRowId = -1;
	/**
	 * Invite time of the first call, passed once to the adapter when it is created.
	 */
	private long startTime;
	
	/** Timer handler for call timeouts */
	private IncomingHandler timerHandler = new IncomingHandler(this);
	
	// Vibration or ringer
	private Vibrator vibrator;
	private Ringtone ringtone;
	
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Set once the user closes or answers, or when the activity is opened from the notification.
	 * It keeps a loss of focus from posting a notification.
	 */
	boolean handled;
	private CallStateListener callStateListener;
	
	/**
	 * Sends one request to BTService (command 118) rejecting every ringing call except the row in
	 * except, with rc as the reason. When except is set and only one call rings, that call is
	 * taken to be the excepted one and nothing is sent; with except -1, every ringing call is
	 * rejected.
	 */
	void rejectOtherCalls(int rc, long except) {
		if (isNetworkAvailable(false)) {
			int active = countActiveCalls();
			if (active != 0) {
				if (except == -1 || active > 1) {
					ArrayList sessionHandles = new ArrayList();
					ArrayList gcmIds = new ArrayList();
					{
						for (CallRecord cr : (ArrayList<CallRecord>) calls) {
							if (cr.inviteTime > 0 && cr.rowId != except) {
								sessionHandles.add(cr.sesHandle);
								gcmIds.add(cr.rugi);
							}
						}
					}
					// Nothing is sent when the filter leaves no session handle.
					if (sessionHandles.size() > 0) {
						Intent serviceIntent = new Intent(getApplicationContext(), BTService.class);
						serviceIntent.putExtra("svc_cmd", 118);
						serviceIntent.putExtra("ses_handles", sessionHandles);
						serviceIntent.putExtra("gcmids", gcmIds);
						serviceIntent.putExtra("reason", rc);
						startService(serviceIntent);
					}
				}
			}
		}
	}
	
	private void handleIntent(Intent intent) {
		// The screen is kept on for every intent, even one without a row id.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		long rowid = intent.getLongExtra("rowid", -1);
		// An intent without a rowid, such as one from the notification, adds no call.
		if (rowid != -1) {
			selectedRowId = rowid;
			// The bearer arrives as a string extra; a missing or non-numeric value throws here.
			int bearer = Integer.valueOf(intent.getStringExtra("bearer"));
			long inviteTime = intent.getLongExtra("ts1", -1);
			String rugi = intent.getStringExtra("rugi");
			String rui = intent.getStringExtra("rui");
			String sesHandle = intent.getStringExtra("ses_handle");
			
			// A repeated invitation from the same user ends that user's earlier ringing entry
			// before the new one is added.
			if (callAdapter != null) {
				endCallForUser(rui);
			}
			
			calls.add(new CallRecord(rowid, rui, rugi, bearer, inviteTime, sesHandle));
			// The first call creates the adapter over the shared list and starts the one-second
			// timer. Later calls refresh the adapter and start the timer only if no tick is
			// pending, so a single tick chain runs.
			if (callAdapter == null) { // first
				startTime = inviteTime;
				callAdapter = new AlertingAdapter(dbHelper, store, startTime, calls, callListener);
				((ListView) findViewById(R.id.lv_list)).setAdapter(callAdapter);
				callAdapter.setReferenceTime(System.currentTimeMillis());
				
				timerHandler.sendEmptyMessageDelayed(1, 1000);
			} else {
				callAdapter.refresh();
				callAdapter.setReferenceTime(System.currentTimeMillis());
				callAdapter.notifyDataSetChanged();
				if (!timerHandler.hasMessages(1)) {
					timerHandler.sendEmptyMessageDelayed(1, 1000);
				}
			}
			updateNotification();
			playRingerOrVibrate();
		}
	}
	
	void handleMessage(Message msg) {
		// Only message 1, the timeout tick, is acted on; other messages are ignored.
		switch (msg.what) {
		case 1:
			checkTimeouts();
			break;
		}
	}
	
	/**
	 * A null sesHandle ends every call in the list.
	 */
	void markCallEnded(String sesHandle) {
		// With a handle, only the first matching entry is changed, and only if it still rings, so
		// an entry that already ended or timed out keeps its state.
		if (sesHandle != null) {
			CallRecord entry = null;
			for (CallRecord cr : (ArrayList<CallRecord>) calls) {
				if (cr.sesHandle.equals(sesHandle)) {
					entry = cr;
					break;
				}
			}
			if (entry != null) {
				if (entry.inviteTime > 0) {
					entry.inviteTime = -1;
					callAdapter.notifyDataSetChanged();
				}
			}
		} else {
			for (CallRecord cr : (ArrayList<CallRecord>) calls)
				cr.inviteTime = -1;
			callAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks only the first ringing entry for that user as ended. The list is not redrawn here; the
	 * caller's refresh does that.
	 */
	private void endCallForUser(String rui) {
		for (CallRecord cr : (ArrayList<CallRecord>) calls) {
			if (cr.inviteTime > 0 && cr.rui.equals(rui)) {
				cr.inviteTime = -1;
				break;
			}
		}
	}
	
	private void initialize() {
		dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
		handleIntent(getIntent());
	}
	
	private void updateNotification() {
		// Posts only while another window has focus and a call is listed: "incoming" while one
		// rings, "missed" once none does.
		if (!hasWindowFocus && !calls.isEmpty()) {
			if (notificationBuilder == null) {
				Intent intent = new Intent(getApplicationContext(), BTIncoming.class);
				intent.putExtra("from", "notification");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The intent carries "from"="notification", and onCreate finishes at once for it.
				// An instance already on top receives it through onNewIntent instead, where the
				// missing rowid adds no call.
				PendingIntent pending = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.ic_noti)
						.setContentTitle(getApplicationContext().getString(R.string.app_name))
						.setWhen(0L)
						.setAutoCancel(true);
				notificationBuilder.setContentIntent(pending);
			}
			// The badge number is the adapter's row count.
			notificationBuilder.setNumber(callAdapter.getCount());
			String title;
			if (countActiveCalls() > 0)
				title = getString(R.string.incoming_call);
			else
				title = getString(R.string.missed);
			notificationBuilder.setContentText(title);
			
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(3, notificationBuilder.build());
		}
	}
	
	/**
	 * Follows the current ringer mode: normal plays the stored ringtone, vibrate runs the
	 * repeating pattern, and any other mode silences both. The ringtone is created once from the
	 * URI in the store and reused, and a failure in play is ignored.
	 */
	final void playRingerOrVibrate() {
		AudioManager am;
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int mode = am.getRingerMode();
		if (mode == AudioManager.RINGER_MODE_NORMAL) {
			if (ringtone == null) {
				ringtone = RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(store.getRingtone(getApplicationContext())));
			}
			if (vibrator != null) {
				vibrator.cancel();
			}
			vibrator = null;
			if (!ringtone.isPlaying()) {
				try {
					ringtone.play();
				} catch (Exception e) {
				}
			}
		} else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
			if (vibrator == null) {
				vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
			}
			if (ringtone != null)
				ringtone.stop();
			if (vibrator != null && vibrator.hasVibrator()) {
				long pattern[] = new long[] { // Short pulses, then 0.5s on and 1.0s off; repeats
						0,  // Start immediately
						100, // 0.1s on
						100, // 0.1s off
						100,
						100,
						100,
						100,
						100,
						100,
						500,
						1000, // 1.0s off
				};
				// Repeat index 0 restarts the pattern from its start until cancel is called.
				vibrator.vibrate(pattern,0);
			}
		} else {
			if (vibrator != null) {
				vibrator.cancel();
			}
			vibrator = null;
			if (ringtone != null) {
				ringtone.stop();
			}
		}
	}

	/**
	 * Stops both outputs. vibrator is cleared, so the next vibrate-mode call fetches the service
	 * again.
	 */
	final void stopRinging() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		vibrator = null;
		if (ringtone != null) {
			ringtone.stop();
		}
	}
	
	private void registerSignalReceiver() {
		authReceiver = new IncomingReceiver(this);
		IntentFilter filter = new IntentFilter("com.midador.languagematcher.intent.action.SIGNALBYESS");
		filter.addAction("com.midador.languagematcher.intent.action.LCLOSEALERTPOPUP");
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerAuthReceiver(filter);
	}
	
	private void listenForPhoneState() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		callStateListener = new CallStateListener(this);
		// Registers for call state changes; onDestroy unregisters this same listener.
		telephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	final int countActiveCalls() {
		int active =0;
		for (CallRecord cr : (ArrayList<CallRecord>) calls) {
			if (cr.inviteTime > 0)
				++active;
		}
		return active;
	}
	
	/**
	 * Each tick stamps the adapter with the current time and ages every ringing call. A call
	 * invited 85,000 ms ago has elapsed 85 and is set to 0, while one at 30,000 ms counts as
	 * active. The tick reschedules itself while any call rings; once none does, ringing stops, the
	 * notification switches to missed, and the keep-screen-on flag is cleared.
	 */
	public void checkTimeouts() {
		if (callAdapter != null) {
			long now = System.currentTimeMillis();
			callAdapter.setReferenceTime(now);
			int active = 0;
			for (CallRecord cr : (ArrayList<CallRecord>) calls) {
				if (cr.inviteTime > 0) {
					// The cast applies to the millisecond difference before the division, so
					// elapsed is in whole seconds.
					int elapsed = (int) (now - cr.inviteTime)/1000;
					if (elapsed >= 80) // 80s timeout
						cr.inviteTime = 0;	// timed out
					else
						++active;
				}
			}
			callAdapter.notifyDataSetChanged();
			if (active == 0) {
				stopRinging();
				updateNotification();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				timerHandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}
	
	public void onClicks(View v) {
		switch (v.getId()) {
		case R.id.tv_close:
			// Closing disables the button against a second tap, asks the main list to reset, and
			// rejects every ringing call with reason 1.
			v.setEnabled(false);
			sendResetMainAdapter();
			rejectOtherCalls(1, -1);
			handled = true;
			finish();
			break;

		case R.id.tv_answer:
			v.setEnabled(false);
			// The answer button carries its row id as a string tag, which is used to find the
			// matching record.
			long rowid = Long.valueOf((String) v.getTag(R.id.tag_rowid));
			CallRecord found = null;
			for (CallRecord cr : (ArrayList<CallRecord>) calls) {
				if (cr.rowId == rowid) {
					found = cr;
					break;
				}
			}
			Intent intent = new Intent(getApplicationContext(), BTRtcActivity.class);
			// Hands the call screen the invitation's session data, with signal "2" and ltag 2.
			intent.putExtra("signal", "2");
			intent.putExtra("ses_handle", found.sesHandle);
			intent.putExtra("rugi", found.rugi);
			intent.putExtra("rowid", found.rowId);
			intent.putExtra("ltag", 2);
			intent.putExtra("ts1", found.inviteTime);
			intent.putExtra("bearer", found.bearer);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivity(intent);
			
			// Rejects the remaining ringing calls with reason 3 while keeping the answered one.
			rejectOtherCalls(3, found.rowId);
			handled = true;
			finish();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_incoming);
		
		String from = getIntent().getStringExtra("from");
		// A launch from the notification only closes the activity, and handled stops a new
		// notification from being posted on the way out.
		if (from != null && from.equals("notification")) {
			handled = true;
			finish();
		} else {
			initialize();
			registerSignalReceiver();
			listenForPhoneState();
			// These flags let the call screen show over the lock screen and wake the display.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (callAdapter != null) {
			callAdapter.close();
		}
		super.onDestroy();
		
		// Pending timer ticks are dropped so that checkTimeouts does not run after teardown.
		timerHandler.removeCallbacksAndMessages(null);
		stopRinging();
		if (callStateListener != null) {
			TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// A notification can exist only if the builder was created, so cancel is skipped
		// otherwise.
		if (notificationBuilder != null) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(3);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back key is ignored
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		handleIntent(intent);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus removes the notification; losing it posts or refreshes one unless the
		// user has already acted.
		if (hasFocus) {
			if (notificationBuilder != null) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(3);
			}
		} else {
			if (!handled)
				updateNotification();
		}
	}
}
