/*
 * Receives CallLogAdapter's own selections array after each checkbox click, not a copy.
 */
package com.midador.adapters;

public interface SelectionListener {
    void onSelectionChanged(byte[] selections);
}
