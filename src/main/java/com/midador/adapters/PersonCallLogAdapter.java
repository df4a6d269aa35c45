/*
 * Lists a phone number's other call sessions, backed by a cursor from
 * MidadorDbHelper.queryOtherSessions that leaves out the session with the given timestamp. load
 * opens that cursor and closes any earlier one, and getCount and getItem read from it. getView
 * reads one SessionStats per row and binds an icon, a duration and a time to views cached in a
 * ViewHolder tag. The cursor stays open until close is called, after which the list reports no
 * rows. The formatting helpers share one StringBuilder, so each clears it before writing.
 */
package com.midador.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.core.MidadorDbHelper;
import com.midador.core.SessionStats;
import com.midador.languagematcher.R;

public class PersonCallLogAdapter extends BaseAdapter {
	private MidadorDbHelper dataSource;
	private String number;
	private Cursor cursor;
	/**
	 * Scratch buffer shared by formatDuration and bindTimeInfo; each clears it before use.
	 */
	private StringBuilder builder = new StringBuilder();
	
	public PersonCallLogAdapter(MidadorDbHelper dataSource, String number,
			long excludeTs) {
		this.dataSource = dataSource;
		load(number, excludeTs);
	}
	
	/**
	 * Splits seconds into minutes and seconds, then appends the dd_min text, a space and the
	 * dd_sec text. For example, 125 gives min 2 and sec 5. A zero part is left out, so 0 returns
	 * an empty string.
	 */
	private String formatDuration(Context context, int duration) {
		int sec = duration % 60;
		int min = duration / 60;
		builder.setLength(0);
		if (min > 0) builder.append(context.getString(R.string.dd_min, min));
		if (sec > 0) {
			builder.append(" ");
			builder.append(context.getString(R.string.dd_sec, sec));
		}
		return builder.toString();
	}
	
	private void bindTimeInfo(Context context, TextView durationText,
			TextView timeText, SessionStats stats) {
		// Picks the time to show: firstTs when neither secondTs nor thirdTs is positive, else
		// thirdTs if positive, else secondTs. For example, secondTs 100 with thirdTs 0 gives 100.
		long ts = (stats.secondTs <= 0 && stats.thirdTs <= 0) ? stats.firstTs
				: ((stats.thirdTs > 0) ? stats.thirdTs : stats.secondTs);
		
		StringBuilder b = builder;
		b.setLength(0);
		if (stats.duration > 0) {
			durationText.setText(formatDuration(context, stats.duration));
		}
		// The duration view is hidden when the duration is zero or negative, so text left from an
		// earlier row is not shown.
		durationText.setVisibility((stats.duration > 0) ? View.VISIBLE : View.GONE);
		
		// formatDuration cleared and refilled the shared builder, so it is cleared again before
		// the date is written.
		b.setLength(0);
		b.append(DateFormat.format(
				context.getString(R.string.call_log_time_format), ts));
		timeText.setText(b.toString());
	}
	
	/**
	 * kind 0 takes the ic_mo icons and any other kind the ic_mt ones. A positive secondTs picks
	 * the plain icon and sets the matching rounded background on the duration text; otherwise the
	 * _x icon is used.
	 */
	private void bindKindIcon(ImageView imageView, int kind, long secondTs, TextView durationText) {
		int res;
		if (kind == 0) {
			if (secondTs > 0) {
				res = R.drawable.ic_mo;
				durationText.setBackgroundResource(R.drawable.rect_round_mo);
			}
			else {
				res = R.drawable.ic_mo_x;
			}
		}
		else {
			if (secondTs > 0) {
				res = R.drawable.ic_mt;
				durationText.setBackgroundResource(R.drawable.rect_round_mt);
			}
			else {
				res = R.drawable.ic_mt_x;
			}
		}
		imageView.setImageResource(res);
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
	/**
	 * Closes the previous cursor before querying again, so reloading for another number does not
	 * leave the old one open; number is kept for isSameNumber.
	 */
	public void load(String number, long excludeTs) {
		this.number = number;
		if (cursor != null) cursor.close();
		cursor = dataSource.queryOtherSessions(number, excludeTs);
	}
	
	public boolean isSameNumber(String target) {
		return number.equals(target);
	}
	
	@Override
	public int getCount() {
		// A cursor that was closed or never opened counts as an empty list.
		return (cursor == null) ? 0 : cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.readSessionStatsAt(cursor, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		// Only new rows are inflated; the three child views are looked up once and kept in the
		// tag, so recycled rows skip findViewById.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.row_callog_momt, null);
			holder.kindIcon = (ImageView) convertView.findViewById(R.id.iv_kind);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_timeinfo);
			holder.durationText = (TextView) convertView.findViewById(R.id.tv_dur);
			convertView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		SessionStats stats = (SessionStats) getItem(position);
		// Binding is skipped when no stats come back for the row.
		if (stats != null) {
			bindKindIcon(holder.kindIcon, stats.kind, stats.secondTs, holder.durationText);
			bindTimeInfo(context, holder.durationText, holder.timeText, stats);
		}
		return convertView;
	}

}
