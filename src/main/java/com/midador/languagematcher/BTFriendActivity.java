/*
 * Shows the friend list from the local database and starts delete and call requests for a friend
 * by sending commands to BTService. Each request shows a progress indicator, and a FriendReceiver
 * is registered for the reset, delete and member actions. handleResult and handleCallResult take a
 * reply intent, hide the progress, and act on its "rc" code, where 0 means success.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.midador.adapters.FriendAdapter;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;

public class BTFriendActivity extends BaseActivity {
	/** List UI view */
	private ListView memberList;
	/** List adapter */
	FriendAdapter friendAdapter;
	
	private void updateEmptyView(int count) {
		((TextView) findViewById(R.id.tv_no_frnd)).setVisibility((count > 0) ? View.GONE : View.VISIBLE);
	}
	
	void handleResult(Intent data) {
		// A result code of 0 asks the main list to reset. Otherwise handleError gets the first
		// chance, and a toast keyed by the code appears only when handleError declines.
		hideProgress();
		int resultCode = data.getIntExtra("rc", -1);
		if (resultCode == 0) {
			sendResetMainAdapter();
		} else {
			if (!handleError(resultCode, data.getStringExtra("sys_arg")))
				AppUtils.showToast(getApplicationContext(), resultCode);
		}
	}
	
	boolean deleteFriend(String rui) {
		// Returns true only when the login check passes and the request has been started. The
		// "svc_resp" extra names the delete action that this activity's receiver listens for.
		boolean sent = false;
		if (checkLogin(true, true)) {
			Intent serviceIntent = new Intent(getApplicationContext(), BTService.class);
			serviceIntent.putExtra("svc_cmd", 108);
			serviceIntent.putExtra("svc_resp", "com.midador.languagematcher.intent.action.CMDREQDELFRIEND");
			
			serviceIntent.putExtra("rui", rui);
			serviceIntent.putExtra("type", 0);
			
			startService(serviceIntent);
			showProgress();
			sent = true;
		}
		return sent;
	}
	
	void handleCallResult(Intent data) {
		// On success, a rowid above -1 opens the call screen for that row with ltag 1. Without a
		// rowid, a "status" extra marks the peer as offline, and its absence gives a generic
		// message.
		hideProgress();
		int resultCode = data.getIntExtra("rc", -1);
		if (resultCode == 0) {
			long rowid = data.getLongExtra("rowid", -1);
			if (rowid > -1) {
				sendResetMainAdapter();
				Intent call_intent = new Intent(getApplicationContext(), BTRtcActivity.class);
				call_intent.putExtra("rowid", rowid);
				call_intent.putExtra("ltag", 1);
				startActivity(call_intent);
			} else {
				if (data.getIntExtra("status", -1) != -1) {
					Toast.makeText(getApplicationContext(), R.string.not_online_user, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Unknown fail", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (!handleError(resultCode, data.getStringExtra("sys_arg")))
				AppUtils.showToast(getApplicationContext(), resultCode);
		}
	}
	
	boolean callFriend(String rui) {
		// Unlike deleteFriend, no response action is put in the intent. The result is false only
		// when the login check fails.
		boolean sent = true;
		if (checkLogin(true, true)) {
			Intent serviceIntent = new Intent(getApplicationContext(), BTService.class);
			serviceIntent.putExtra("svc_cmd", 125);
			
			serviceIntent.putExtra("rui", rui);
			
			startService(serviceIntent);
			showProgress();
		} else
			sent = false;
		return sent;
	}
	
	final void refreshList() {
		// Reloads the adapter's data before notifying the list, then toggles the empty-state text
		// by the new count.
		friendAdapter.refresh();
		friendAdapter.notifyDataSetChanged();
		updateEmptyView(friendAdapter.getCount());
	}
	
	private void setupList() {
		// dbHelper is a base-class field. The adapter reads friends through it, and its count
		// decides whether the empty-state text is shown.
		dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
		friendAdapter = new FriendAdapter(dbHelper, new FriendDeleteListener(this));
		memberList = (ListView) findViewById(R.id.lv_member);
		memberList.setAdapter(friendAdapter);
		memberList.setOnItemClickListener(new FriendItemClickListener(this));
		updateEmptyView(friendAdapter.getCount());
	}
	
	private void registerResultReceiver() {
		authReceiver = new FriendReceiver(this);
		IntentFilter filter = new IntentFilter("com.midador.languagematcher.intent.action.BRESETMAINADAPTER");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQDELFRIEND");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQMEMBER");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerAuthReceiver(filter);
	}
	
	public void onClicks(View v) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend);
		
		setupList();
		registerResultReceiver();
	}
	
	@Override
	protected void onDestroy() {
		// The adapter is closed and its reference cleared before the base class runs its own
		// teardown.
		if (friendAdapter != null) {
			friendAdapter.close();
			friendAdapter = null;
		}
		super.onDestroy();
	}
}
