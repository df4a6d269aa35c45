/*
 * Caches one row_main row's view lookups, including the greeting, language and time texts, so
 * MainAdapter finds them once.
 */
package com.midador.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class MainViewHolder {
    View personLayout;
    ImageView sexIcon;
    ImageView flagIcon;
    TextView ageText;
    TextView nameText;
    TextView greetingText;
    TextView nativeLangText;
    TextView targetLangText;
    TextView timeText;
}
