/*
 * Caches a radio row's views; icon stays null in text-only rows.
 */
package com.midador.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class RadioViewHolder {
    ImageView icon;
    TextView label;
    ImageView radioIcon;
}
