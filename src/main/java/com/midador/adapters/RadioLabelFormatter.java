/*
 * Supplies a radio row's shown text from its raw label and position.
 */
package com.midador.adapters;

public interface RadioLabelFormatter {
    String formatLabel(String label, int position);
}
