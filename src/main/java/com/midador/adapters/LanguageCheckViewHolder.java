/*
 * Caches a language row's label and checkbox for LanguageCheckAdapter.
 */
package com.midador.adapters;

import android.widget.CheckBox;
import android.widget.TextView;

class LanguageCheckViewHolder {
    TextView label;
    CheckBox checkBox;
}
