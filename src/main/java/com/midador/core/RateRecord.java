/*
 * One rate row, as insertRate writes and readRateAt fills.
 */
package com.midador.core;

public class RateRecord {

	public long rowId;
	public int type;
	public String personId;
	public String country;
	public String name;
	public int yearOfBirth;
	public int sex;

	
}
