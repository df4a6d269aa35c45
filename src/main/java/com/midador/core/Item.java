/*
 * Pairs a display label with its index and has no behaviour of its own.
 */
package com.midador.core;

public class Item {
	public String label;
	public int index;
}
