package com.midador.core;

/**
 * One row of the person table: a listed member (ltag 1), a friend or a call session (ltag 2),
 * as MidadorDbHelper reads and writes it and AppUtils.parseUser fills it from the server.
 */
public class CallRow {
	public long rowId;
	/** person_id: the member's id, stored prefixed (AppUtils.encodeWithPrefix). */
	public String personId;
	public String screenName;
	public String country;
	public int sex;
	public int yearOfBirth;
	public String greeting;
	/** nls and tls: comma-joined language codes. */
	public String nativeLanguages;
	public String targetLanguages;
	public int status;
	public String latestTs;
	public int ltag;
	public int tzOffset;
	/** Session columns, set for ltag 2 rows only. */
	public String sessionHandle;
	public int kind;
	public int duration;
	public int reason;
	public long firstTs;
	public long secondTs;
	public long thirdTs;
	/** The joined rate type: 0 when no rate row matches. */
	public int rateType;
}
