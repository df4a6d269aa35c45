/*
 * Click handler that closes the activity's open dialog and opens the system ringtone picker for a
 * result.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

class OpenRingtoneListener implements View.OnClickListener {
	final MainActivity activity;

	OpenRingtoneListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The dialog field must be non-null when this runs.
		activity.dialog.dismiss();
		// Android's ringtone picker; MainActivity.onActivityResult stores the picked one (request 12).
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// Limits the picker to ringtones rather than notification or alarm sounds.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		activity.startActivityForResult(intent, 12);
	}
}
