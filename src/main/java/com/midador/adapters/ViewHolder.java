/*
 * Caches a call-log row's three child views; the row keeps it as its tag.
 */
package com.midador.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView timeText;
	TextView durationText;
	ImageView kindIcon;
}
