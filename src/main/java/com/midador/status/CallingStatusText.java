/*
 * Maps a calling cause code to a status string, shows it in primaryText and returns it; detailText
 * is either hidden or shown with a reason. Codes 2, 103, 105, 106 and 108 add a detail line. 1 and
 * 3 give cancelled, 101 gives denied and 4 gives timeout. 5 and any unlisted code give failed.
 */
package com.midador.status;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.midador.languagematcher.R;

public class CallingStatusText {

	public static String getCallingStatus(Context context,
			TextView primaryText, TextView detailText, int cause) {
		String text;
		switch (cause) {
		case 1: // fall through
		case 3:
			text = context.getString(R.string.calling_cancelled);
			primaryText.setText(text);
			// INVISIBLE rather than GONE keeps the detail line's space, so the layout does not
			// shift between causes.
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 2:
			text = context.getString(R.string.calling_failed);
			primaryText.setText(text);
			detailText.setText(R.string.no_network);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 4:
			text = context.getString(R.string.calling_timeout);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 5:
			text = context.getString(R.string.calling_failed);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 101:
			text = context.getString(R.string.calling_denied);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 103:
			text = context.getString(R.string.calling_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_busy);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 105:
			text = context.getString(R.string.calling_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_failed);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 106:
			text = context.getString(R.string.calling_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_logout);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 108:
			text = context.getString(R.string.calling_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_unregistered);
			detailText.setVisibility(View.VISIBLE);
			break;
		// Unknown causes fall back to the failed text with no detail, the same as case 5.
		default:
			text = context.getString(R.string.calling_failed);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		}
		return text;
	}

}
