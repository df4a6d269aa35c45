/*
 * Shows an ended line built from ended_x and AppUtils.formatMinutesSeconds of the duration in
 * primaryText, and returns it. The cause only picks the detail reason or hides detailText.
 */
package com.midador.status;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.midador.core.AppUtils;
import com.midador.languagematcher.R;

public class EndedStatusText {

	public static String getEndedStatus(Context context, int duration,
			TextView primaryText, TextView detailText, int cause) {
		String text = context.getString(
				R.string.ended_x, AppUtils.formatMinutesSeconds(duration));
		primaryText.setText(text);
		
		// Cause 1 and unknown causes hide the detail; paired codes such as 15 and 114, or 16 and
		// 115, share one reason.
		switch (cause) {
		case 1:
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 2:
			detailText.setText(R.string.no_network);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 4: // fall through
		case 104:
			// The timeout reason reuses the connecting_timeout string.
			detailText.setText(R.string.connecting_timeout);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 15: // fall through
		case 114:
			detailText.setText(R.string.timeout_onhold);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 16: // fall through
		case 115:
			detailText.setText(R.string.connection_lost);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 101:
			detailText.setText(R.string.remote_ended);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 105:
			detailText.setText(R.string.remote_failed);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 106:
			detailText.setText(R.string.remote_logout);
			detailText.setVisibility(View.VISIBLE);
			break;
		// Only code 200 gives the remote_no_keepalive reason.
		case 200:
			detailText.setText(R.string.remote_no_keepalive);
			detailText.setVisibility(View.VISIBLE);
			break;
		default:
			detailText.setVisibility(View.INVISIBLE);
			break;
		}
		return text;
	}

}
