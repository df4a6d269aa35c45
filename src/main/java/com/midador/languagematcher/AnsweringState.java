/*
 * Accepts an incoming call by sending command 109 to BTService, while the screen switches to a
 * connecting view. The service's 109 reply decides the next step. With rc 0 it parses the ICE
 * settings from pc_params and hands control to SetupPc1State with the ch_token value. Any other rc
 * ends the call, with that rc as the reason.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.midador.core.AppUtils;
import com.midador.core.WakeLockHelper;
import com.midador.status.ConnectingStatusText;

public class AnsweringState extends CallState {
	public AnsweringState(BTRtcActivity activity) {
		super(activity);

		logTag = "SSAnswering";
	}

	/**
	 * Shows the status panel with the connecting text and spinner and hides the reason and top
	 * texts, so only the connecting state is visible. It also turns the call button off.
	 */
	private void showConnecting() {
		activity.updateRateIcons(activity.callSession.sessionHandle, 0);

		((RelativeLayout) activity.findViewById(R.id.layout_call_status)).setVisibility(View.VISIBLE);
		activity.statusText.setText(R.string.connecting);
		activity.statusText.setVisibility(View.VISIBLE);
		activity.statusProgress.setVisibility(View.VISIBLE);
		activity.reasonText.setVisibility(View.GONE);
		activity.statusTopText.setVisibility(View.GONE);

		activity.setCallButton(false);
	}

	@Override
	public void start() {
		// With no network the service is never contacted and the call ends with reason 2.
		if (activity.isNetworkAvailable(false)) {
			Intent intent = new Intent(activity.getApplicationContext(), BTService.class);
			intent.putExtra("svc_cmd", 109);
			intent.putExtra("ses_handle", activity.callSession.sessionHandle);
			intent.putExtra("rui", activity.peer.personId);
			intent.putExtra("rugi", activity.callSession.remoteGcmId);
			intent.putExtra("bearer", activity.callSession.bearer);

			activity.startService(intent);

			showConnecting();

			// The session is marked accepted only after the request has been handed to the
			// service.
			activity.callSession.accepted = true;

			WakeLockHelper.acquirePartialWakeLock(activity);
		} else {
			hangup(2);
		}
	}

	@Override
	protected void onHangup(int reason) {
		String status = ConnectingStatusText.getConnectingStatus(activity.getApplicationContext(), activity.statusText, activity.reasonText, reason);

		if (!activity.hasWindowFocus) {
			activity.showNotification(status, true);
			Toast.makeText(activity, activity.getString(R.string.app_name) + " : " + status, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean handleCommand(int command, Intent intent) {
		boolean r = super.handleCommand(command, intent);
		if (!r) {
			r = true;
			switch (command) {
			case 109:
				// A reply without an rc extra reads as -1, so for example the call is then hung up
				// with reason -1.
				int rc = intent.getIntExtra("rc", -1);
				if (rc == 0) {
					activity.showWarnings(intent.getStringArrayListExtra("cwn"));

					String token = intent.getStringExtra("ch_token");
					String pcParams = intent.getStringExtra("pc_params");

					activity.parseIceConfig(pcParams);

					activity.callState = new SetupPc1State(activity, token);
					activity.callState.start();
				} else {
					// The rc is toasted only when handleError does not take it. The call is
					// then hung up with that rc.
					if (!activity.handleError(rc, intent.getStringExtra("sys_arg"))) {
						AppUtils.showToast(activity.getApplicationContext(), rc);
					}
					hangup(rc);
				}
				break;
			default:
				r = false;
				break;
			}
		}
		return r;
	}

	@Override
	protected void onEnter() {
		activity.showNotification(activity.getString(R.string.connecting), false);
	}
}
