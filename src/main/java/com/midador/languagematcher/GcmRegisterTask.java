/*
 * Registers the device with Google Cloud Messaging off the UI thread. Back on the UI thread, it
 * either stores the id and continues login, or ends the activity.
 */
package com.midador.languagematcher;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import com.midador.core.AppUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

class GcmRegisterTask extends AsyncTask<Void, Integer, String> {
	final MainActivity activity;

	GcmRegisterTask(MainActivity activity) {
		this.activity = activity;
	}

	protected String registerInBackground(Void... p) {
		String msg = "";
		try {
			Context context = activity.getApplicationContext();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// The id is written to the activity from the background thread. An IOException leaves
			// it unchanged and puts its message in msg.
			activity.gcmId = gcm.register(AppUtils.getFixedValue());
		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String msg) {
		// Success is judged by gcmId, not by msg, so an empty msg with no id still finishes the
		// activity without a toast.
		if (!AppUtils.isNullOrEmpty(activity.gcmId)) {
			activity.store.setGcmId(activity.gcmId);

			activity.checkLoginAndLoad(true);
		} else {
			if (!AppUtils.isNullOrEmpty(msg)) {
				Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
			activity.hideProgress();
			activity.finish();
		}
	}

	@Override
	protected String doInBackground(Void... p) {
		return registerInBackground(p);
	}
}
