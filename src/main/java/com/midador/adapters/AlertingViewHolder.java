/*
 * Holds the view lookups of one row_alerting row, so AlertingAdapter finds them once per inflated
 * row.
 */
package com.midador.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class AlertingViewHolder {
    ImageView sexIcon;
    ImageView flagIcon;
    TextView ageText;
    TextView nameText;
    TextView greetingText;
    TextView nativeLangText;
    TextView targetLangText;
    TextView timerText;
    TextView answerButton;
}
