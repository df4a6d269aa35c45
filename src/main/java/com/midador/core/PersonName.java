/*
 * Row id and screen name of one ltag-1 person row.
 */
package com.midador.core;

public class PersonName {
	public long rowId;
	public String name;
}
