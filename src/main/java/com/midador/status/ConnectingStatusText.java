/*
 * Turns a connecting cause code into a status string, writes it to primaryText and returns it.
 * detailText is shown with a reason for codes 2, 14, 113, 101, 103, 105 and 106, and hidden
 * otherwise. Pairs such as 4 and 104, or 14 and 113, map to the same text. 1 and 3 give cancelled
 * with no detail, and any unlisted code gives failed.
 */
package com.midador.status;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.midador.languagematcher.R;

public class ConnectingStatusText {

	public static String getConnectingStatus(Context context,
			TextView primaryText, TextView detailText, int cause) {
		String text;
		switch (cause) {
		case 1: // fall through
		case 3:
			text = context.getString(R.string.connecting_cancelled);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 2:
			text = context.getString(R.string.connecting_failed);
			primaryText.setText(text);
			detailText.setText(R.string.no_network);
			detailText.setVisibility(View.VISIBLE);
			break;
		// 4 and 104 both give the timeout text with no detail.
		case 4: // fall through
		case 104:
			text = context.getString(R.string.connecting_timeout);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		case 5:
			text = context.getString(R.string.connecting_failed);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		// 14 and 113 both give the failed text with the no_p2p_available detail.
		case 14: // fall through
		case 113:
			text = context.getString(R.string.connecting_failed);
			primaryText.setText(text);
			detailText.setText(R.string.no_p2p_available);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 101:
			text = context.getString(R.string.connecting_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_cancelled);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 103:
			text = context.getString(R.string.connecting_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_busy);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 105:
			text = context.getString(R.string.connecting_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_failed);
			detailText.setVisibility(View.VISIBLE);
			break;
		case 106:
			text = context.getString(R.string.connecting_cancelled);
			primaryText.setText(text);
			detailText.setText(R.string.remote_logout);
			detailText.setVisibility(View.VISIBLE);
			break;
		// Unknown causes show the failed text with no detail, as case 5 does.
		default:
			text = context.getString(R.string.connecting_failed);
			primaryText.setText(text);
			detailText.setVisibility(View.INVISIBLE);
			break;
		}
		return text;
	}

}
