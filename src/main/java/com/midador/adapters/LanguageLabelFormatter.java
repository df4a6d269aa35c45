package com.midador.adapters;

/**
 * Supplies a row's label text from the language string and its position.
 */
public interface LanguageLabelFormatter {
    String formatLabel(String language, int position);
}
