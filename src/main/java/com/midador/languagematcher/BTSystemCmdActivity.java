/*
 * Shows a system message chosen by the sys_status extra. -300 clears auth flag 2, reports an
 * unsupported version and shows an update button that opens the store URL. -301 shows a
 * maintenance notice with a time taken from sys_arg. -302 shows the text of sys_arg as it is.
 */
package com.midador.languagematcher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BTSystemCmdActivity extends BaseActivity {

	private void renderStatus() {
		Intent in = getIntent();
		// A missing status defaults to -301, the maintenance case.
		int status = in.getIntExtra("sys_status", -301);
		TextView tvMessage = (TextView) findViewById(R.id.tv_msg);
		switch (status) {
		case -300:
			store.setAuthFlag(2, false);
			tvMessage.setText(R.string.not_support_version);
			Button bt_update = (Button) findViewById(R.id.bt_update);
			bt_update.setVisibility(View.VISIBLE);
			break;
		case -301:
			// sys_arg must hold a millisecond timestamp as decimal text, which is formatted with
			// the etc_format pattern.
			long ts = Long.valueOf(in.getStringExtra("sys_arg"));
			tvMessage.setText(getString(R.string.server_maintenance, 
					DateFormat.format(getString(R.string.etc_format), ts)));
			break;
		case -302:
			tvMessage.setText(in.getStringExtra("sys_arg"));
			break;
		}
	}

	public void onClicks(View v) {
		if (v.getId() == R.id.bt_update) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.googleplay_market_url))));
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_syscmd);
		renderStatus();
	}

}
