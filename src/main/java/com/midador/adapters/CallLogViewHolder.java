/*
 * Caches the view lookups of one row_callog row, including the selection checkbox, so
 * CallLogAdapter finds them once.
 */
package com.midador.adapters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class CallLogViewHolder {
    View personLayout;
    ImageView kindIcon;
    ImageView sexIcon;
    ImageView flagIcon;
    TextView ageText;
    TextView nameText;
    TextView timeText;
    CheckBox checkBox;
}
