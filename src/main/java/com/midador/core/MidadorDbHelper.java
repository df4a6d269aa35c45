/*
 * Stores and reads person and rate rows in a local SQLite database. Every data method works
 * through the static database handle that getInstance opens, so getInstance must come first, and
 * each caller pairs it with one close(). Query methods return open cursors that the caller walks
 * with the read...At methods and then closes. The single-row lookups close their own cursors.
 * Person queries left-join rate on person_id = rui to add the rate's type column.
 */
package com.midador.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Open helper for "midador.db" with two tables: person and rate. A person row with ltag 2 is a
 * session and also fills the session columns. One shared instance is handed out through
 * getInstance(), with a count of open users.
 */
public class MidadorDbHelper extends SQLiteOpenHelper {
	
	/**
	 * Version 2 goes to the base helper: a fresh database is built by onCreate, and one still at
	 * version 1 is migrated by onUpgrade.
	 */
	public MidadorDbHelper(Context context) {
		super(context, "midador.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Already has tzoffset and msg, since this is the version 2 schema. Only session rows get
		// ses_handle through ts3 from insertPerson; other rows leave them NULL.
		String table = "person (person_id text, latest_ts text, country text, sex integer, yob integer, sname text, greeting text, nls text, tls text, ltag integer, status integer, tzoffset integer, msg text, ses_handle text, kind integer, dur integer, reason integer, ts1 integer, ts2 integer, ts3 integer)";
		db.execSQL("CREATE TABLE " + table);
		// Nothing makes rui unique, so a person with two matching rate rows appears twice in each
		// joined person query.
		table = "rate (rui text, country text, sex integer, yob integer, sname text, type integer)";
		db.execSQL("CREATE TABLE " + table);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the exact 1 to 2 step is handled; any other version pair leaves the schema
		// unchanged.
		if(oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE person ADD COLUMN tzoffset INTEGER");
			db.execSQL("ALTER TABLE person ADD COLUMN msg TEXT");
		}
	}
	
	/**
	 * Returns -1 when pos is outside the cursor; the cursor must carry a column named rowid, as
	 * the join queries and queryRatesByType do.
	 */
	public long getRowIdAt(Cursor c, int pos) {
		if(c.moveToPosition(pos)) {
			return c.getLong(c.getColumnIndex("rowid"));
		} else {
			return -1;
		}
	}
	
	/**
	 * msg is never written here. The returned rowid is also stored in row.rowId;
	 * SQLiteDatabase.insert yields -1 on failure, and that -1 is stored the same way.
	 */
	public long insertPerson(CallRow row, int ltag) {
		ContentValues values = new ContentValues();
		values.put("person_id", row.personId);
		values.put("country", row.country);
		values.put("sex", row.sex);
		values.put("yob", row.yearOfBirth);
		values.put("sname", row.screenName);
		values.put("greeting", row.greeting);
		values.put("nls", row.nativeLanguages);
		values.put("tls", row.targetLanguages);
		values.put("status", row.status);
		values.put("ltag", ltag);
		values.put("latest_ts", row.latestTs);
		values.put("tzoffset", row.tzOffset);
		// Session rows start with dur and reason at 0 and ts2, ts3 at -1. updateSessionTimes later
		// overwrites all five, matching by ses_handle.
		if(ltag == 2) {
			values.put("ses_handle", row.sessionHandle);
			values.put("kind", row.kind);
			values.put("dur", 0);
			values.put("reason", 0);
			values.put("ts1", row.firstTs);
			values.put("ts2", -1);
			values.put("ts3", -1);
		}
		row.rowId = instance.database.insert("person", null, values);
		return row.rowId;
	}
	
	public long insertRate(RateRecord rec) {
		ContentValues values = new ContentValues();
		values.put("rui", rec.personId);
		values.put("type", rec.type);
		values.put("country", rec.country);
		values.put("sname", rec.name);
		values.put("yob", rec.yearOfBirth);
		values.put("sex", rec.sex);
		return instance.database.insert("rate", null, values);
	}
	
	/**
	 * Keeps session rows of one kind whose ts1 is at or after cutoff, newest first. For example,
	 * cutoff 1000 keeps ts1 1000 and 1500 but drops 999. The caller closes the cursor.
	 */
	public Cursor querySessionsByKind(int kind, long cutoff) {
		String sql = "SELECT PERSON.rowid, PERSON.*, RATE.type FROM person PERSON " +
				"LEFT OUTER JOIN rate RATE ON PERSON.person_id = RATE.rui where " +
				"PERSON.ltag = ? and PERSON.kind = ? and PERSON.ts1 >= ? order by PERSON.ts1 desc";
		return instance.database.rawQuery(sql, new String[] {
				String.valueOf(2),
				String.valueOf(kind),
				String.valueOf(cutoff)
			});		
	}
	
	/**
	 * Other sessions of the same person, excluding the one whose ts1 equals exceptTs.
	 */
	public Cursor queryOtherSessions(String personId, long exceptTs) {
		// Selects only the columns readSessionStatsAt reads, so the person readers cannot use this
		// cursor.
		return instance.database.rawQuery("SELECT kind, dur, ts1, ts2, ts3 FROM person where " +
				"person_id = ? and ts1 != ? and ltag = ? order by ts1 desc",
					new String[] { personId, String.valueOf(exceptTs),
						String.valueOf(2) });
	}
	
	/**
	 * ltag plays no part in the lookup; the row is matched by rowid alone. Returns null when no
	 * row has that rowid.
	 */
	public CallRow getPersonByRowId(long rowId, int ltag) {
		CallRow result = null;
		Cursor cursor = instance.database.rawQuery("SELECT PERSON.rowid, PERSON.*, RATE.type FROM person PERSON " +
				"LEFT OUTER JOIN rate RATE ON PERSON.person_id = RATE.rui where " +
				"PERSON.rowid = ?",						
				new String[] { String.valueOf(rowId) });
		if(cursor.moveToFirst()) {
			result = readPersonFull(cursor);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Gives the same result as readSummaryAt: null when position is outside the cursor, else the
	 * summary fields.
	 */
	public CallRow readPersonAt(Cursor cursor, int position) {
		CallRow result = null;
		if(cursor.moveToPosition(position)) {
			result = readPersonSummary(cursor);
		}
		return result;
	}

	/**
	 * Needs rowid, every person column read below and type, as the PERSON.rowid, PERSON.*,
	 * RATE.type queries supply. getColumnIndex returns -1 for a missing column. msg is not read.
	 */
	public CallRow readPersonFull(Cursor cursor) {
		CallRow result = new CallRow();
		result.rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
		result.personId = cursor.getString(cursor.getColumnIndex("person_id"));
		result.country = cursor.getString(cursor.getColumnIndex("country"));
		result.sex = cursor.getInt(cursor.getColumnIndex("sex"));
		result.yearOfBirth = cursor.getInt(cursor.getColumnIndex("yob"));
		result.screenName = cursor.getString(cursor.getColumnIndex("sname"));
		result.greeting = cursor.getString(cursor.getColumnIndex("greeting"));
		result.nativeLanguages = cursor.getString(cursor.getColumnIndex("nls"));
		result.targetLanguages = cursor.getString(cursor.getColumnIndex("tls"));
		result.status = cursor.getInt(cursor.getColumnIndex("status"));
		result.latestTs = cursor.getString(cursor.getColumnIndex("latest_ts"));
		result.ltag = cursor.getInt(cursor.getColumnIndex("ltag")); 
		result.tzOffset =  cursor.getInt(cursor.getColumnIndex("tzoffset")); 
		result.kind =  cursor.getInt(cursor.getColumnIndex("kind")); 
		result.duration =  cursor.getInt(cursor.getColumnIndex("dur")); 
		result.reason =  cursor.getInt(cursor.getColumnIndex("reason")); 
		result.firstTs =  cursor.getLong(cursor.getColumnIndex("ts1")); 
		result.secondTs =  cursor.getLong(cursor.getColumnIndex("ts2")); 
		result.thirdTs =  cursor.getLong(cursor.getColumnIndex("ts3")); 
		result.rateType =  cursor.getInt(cursor.getColumnIndex("type")); 
		return result;
	}
	
	/**
	 * Reads profile and display columns only; ltag, status and every session field stay at their
	 * defaults.
	 */
	public CallRow readPersonSummary(Cursor cursor) {
		CallRow result = new CallRow();
		result.rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
		result.personId = cursor.getString(cursor.getColumnIndex("person_id"));
		result.country = cursor.getString(cursor.getColumnIndex("country"));
		result.sex = cursor.getInt(cursor.getColumnIndex("sex"));
		result.yearOfBirth = cursor.getInt(cursor.getColumnIndex("yob"));
		result.screenName = cursor.getString(cursor.getColumnIndex("sname"));
		result.greeting = cursor.getString(cursor.getColumnIndex("greeting"));
		result.nativeLanguages = cursor.getString(cursor.getColumnIndex("nls"));
		result.targetLanguages = cursor.getString(cursor.getColumnIndex("tls"));
		result.latestTs = cursor.getString(cursor.getColumnIndex("latest_ts"));
		result.rateType = cursor.getInt(cursor.getColumnIndex("type")); 
		result.tzOffset =  cursor.getInt(cursor.getColumnIndex("tzoffset")); 
		return result;
	}

	/**
	 * Reads person_id, so a cursor from queryOtherSessions, which lacks that column, does not fit
	 * here.
	 */
	private CallRow readPersonBasic(Cursor cursor) {
		CallRow result = new CallRow();
		result.personId = cursor.getString(cursor.getColumnIndex("person_id"));
		result.country = cursor.getString(cursor.getColumnIndex("country"));
		result.sex = cursor.getInt(cursor.getColumnIndex("sex"));
		result.yearOfBirth = cursor.getInt(cursor.getColumnIndex("yob"));
		result.screenName = cursor.getString(cursor.getColumnIndex("sname"));
		result.kind = cursor.getInt(cursor.getColumnIndex("kind")); 
		result.firstTs =  cursor.getLong(cursor.getColumnIndex("ts1")); 
		result.secondTs =  cursor.getLong(cursor.getColumnIndex("ts2")); 
		result.thirdTs =  cursor.getLong(cursor.getColumnIndex("ts3")); 
		result.rateType = cursor.getInt(cursor.getColumnIndex("type")); 
		return result;
	}

	public CallRow readSummaryAt(Cursor cursor, int position) {
		CallRow result = null;
		if(cursor.moveToPosition(position)) {
			result = readPersonSummary(cursor);
		}
		return result;
	}

	public CallRow readPersonBasicAt(Cursor cursor, int position) {
		CallRow result = null;
		if(cursor.moveToPosition(position)) {
			result = readPersonBasic(cursor);
		}
		return result;
	}

	/**
	 * Suits cursors from queryRatesByType, which select rowid along with every rate column.
	 */
	public RateRecord readRateAt(Cursor cursor, int position) {
		RateRecord result = null;
		if(cursor.moveToPosition(position)) {
			result = new RateRecord();
			result.rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
			result.personId = cursor.getString(cursor.getColumnIndex("rui"));
			result.type = cursor.getInt(cursor.getColumnIndex("type"));
			result.country = cursor.getString(cursor.getColumnIndex("country"));
			result.name = cursor.getString(cursor.getColumnIndex("sname"));
			result.yearOfBirth = cursor.getInt(cursor.getColumnIndex("yob"));
			result.sex = cursor.getInt(cursor.getColumnIndex("sex"));
		}
		return result;
	}
	
	/**
	 * Looks only at ltag-1 rows. With several matches, LIMIT 1 keeps one, and no ORDER BY fixes
	 * which. Returns null when none match.
	 */
	public PersonName getPersonNameById(String personId) {
		PersonName result = null;
		String sql = "SELECT rowid, sname FROM person where person_id = ? and ltag = ? LIMIT 1";
		String[] params = { personId, String.valueOf(1) };
		Cursor cursor = instance.database.rawQuery(sql, params);
		if(cursor.moveToFirst()) {
			result = new PersonName();
			result.rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
			result.name = cursor.getString(cursor.getColumnIndex("sname"));
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Shared by every caller. ensureOpen creates instance and database together, and openCount
	 * counts getInstance calls not yet matched by close().
	 */
	private static MidadorDbHelper instance;
	private static SQLiteDatabase database;
	private static int openCount = 0;
	
	/**
	 * The count rises on every call, even when the instance already exists, so each call needs its
	 * own close().
	 */
	public static final synchronized MidadorDbHelper getInstance(Context context) {
		openCount += 1;
		ensureOpen(context);
		return instance;
	}
	
	/**
	 * Runs under getInstance's class lock, so only one helper is built at a time. A
	 * SQLiteException from opening is rethrown as an unchecked RuntimeException carrying its text.
	 */
	private static void ensureOpen(Context context) {
		if(instance == null) {
			instance = new MidadorDbHelper(context);				
			try {
				database = instance.getWritableDatabase();
			} catch (SQLiteException ex) {
				throw new RuntimeException(ex.toString());
			}
		}
	}
	
	// The shared helper is only closed once every getInstance() caller has released it. It locks
	// the class, as getInstance does, so the count and instance change together.
	@Override
	public void close() {
		synchronized (MidadorDbHelper.class) {
			openCount -= 1;
			// At zero the database closes and instance is cleared, so the next getInstance builds
			// a fresh helper.
			if(openCount <= 0) {
				super.close();
				instance = null;
			}
		}
	}

	/**
	 * Empties both tables but keeps their schema.
	 */
	public void clearAll() {
		instance.database.execSQL("DELETE FROM person");
		instance.database.execSQL("DELETE FROM rate");
	}
	
	/**
	 * Blanks the profile fields of this person's session rows older than beforeTs, keeping the
	 * session timing. "country is not null" skips rows already blanked. The cast only picks a put
	 * overload; every field becomes NULL.
	 */
	public void clearPersonDetails(String personId, long beforeTs) {
		ContentValues values = new ContentValues();
		values.put("country", (String) null);
		values.put("sex", (String) null);
		values.put("yob", (String) null);
		values.put("sname", (String) null);
		values.put("greeting", (String) null);
		values.put("nls", (String) null);
		values.put("tls", (String) null);
		values.put("status", (String) null);
		values.put("latest_ts", (String) null);
		values.put("tzoffset", (String) null);
		instance.database.update("person", values, 
				"country is not null and person_id = ? and ltag = ? and ts1 < ?", 
				new String[] {personId, String.valueOf(2), String.valueOf(beforeTs)});
	}
	
	/**
	 * Matches by ses_handle, which only session rows set, since NULL never equals the argument.
	 * Only non-null arguments are written. If all four are null the values stay empty and
	 * SQLiteDatabase.update throws IllegalArgumentException. Returns true when at least one row
	 * changed.
	 */
	public boolean updatePersonBySessionHandle(String sessionHandle, String name, String greeting, String nativeLanguage, String targetLanguage) {
		ContentValues values = new ContentValues();
		if(name != null)
			values.put("sname", name);
		if(greeting != null)
			values.put("greeting", greeting);
		if(nativeLanguage != null)
			values.put("nls", nativeLanguage);
		if(targetLanguage != null)
			values.put("tls", targetLanguage);
		int count = instance.database.update("person", values, "ses_handle = ?", new String[] { sessionHandle });
		return count > 0;		
	}
	
	/**
	 * Skips null arguments as updatePersonBySessionHandle does, adding callTime as latest_ts.
	 * Every row with that person_id and ltag is updated.
	 */
	public boolean updatePersonByIdAndLtag(String personId, String name, String greeting, String nativeLanguage, String targetLanguage, String callTime, int ltag) {
		ContentValues values = new ContentValues();
		if(name != null)
			values.put("sname", name);
		if(greeting != null)
			values.put("greeting", greeting);
		if(nativeLanguage != null)
			values.put("nls", nativeLanguage);
		if(targetLanguage != null)
			values.put("tls", targetLanguage);
		if(callTime != null)
			values.put("latest_ts", callTime);
		int count = instance.database.update("person", values, "person_id = ? and ltag = ?", 
				new String[] { personId, String.valueOf(ltag) });
		return count > 0;
	}
	
	/**
	 * Returns false when no person row has that rowid.
	 */
	public boolean updatePersonStatus(long rowId, int status) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		int count = instance.database.update("person", values, "rowid = ?", 
				new String[] { String.valueOf(rowId) });
		return count > 0;
	}
	
	public boolean updateRateName(long rateRowId, String newName) {
		ContentValues values = new ContentValues();
		values.put("sname", newName);
		int count = instance.database.update("rate", values, "rowid = ?", 
				new String[] { String.valueOf(rateRowId) });
		return count > 0;		
	}
	
	/**
	 * Renames every rate row for that rui, not just one.
	 */
	public boolean updateRateNameByRui(String rui, String newName) {
		ContentValues values = new ContentValues();
		values.put("sname", newName);
		int count = instance.database.update("rate", values, "rui = ?", 
				new String[] { rui });
		return count > 0;		
	}

	public String getPersonIdAt(Cursor cursor, int position) {
		String result = null;
		if(cursor.moveToPosition(position)) {
			result = cursor.getString(cursor.getColumnIndex("person_id"));
		}
		return result;
	}
	
	/**
	 * The caller closes this cursor; rows are read with readRateAt.
	 */
	public Cursor queryRatesByType(int type) {
		String sql = "SELECT rowid, * FROM rate where type = ?";
		String[] params = { String.valueOf(type) };
		return instance.database.rawQuery(sql, params);
	}
	
	/**
	 * Keeps ltag-1 rows with status 1. latest_ts is stored as text, so it sorts as a string: "9"
	 * ranks above "10" in this descending order.
	 */
	public Cursor queryActiveContacts() {
		String sql = "SELECT PERSON.rowid, PERSON.*, RATE.type FROM person PERSON " +
				"LEFT OUTER JOIN rate RATE ON PERSON.person_id = RATE.rui where " +
				"PERSON.ltag = ? and PERSON.status = ? order by PERSON.latest_ts desc";
		String[] params = { String.valueOf(1), String.valueOf(1) };
		return instance.database.rawQuery(sql, params);
	}

	/**
	 * GROUP BY yields one row per person_id. With max(ts1), SQLite takes the other columns from
	 * the group's latest session. Groups are then ordered by that row's ts1.
	 */
	public Cursor queryLatestSessionPerPerson() {
		// Only ltag-2 rows take part. The extra max column is never read by name, so the readers
		// ignore it.
		String sql = "SELECT PERSON.rowid, PERSON.*, RATE.type, max(PERSON.ts1) FROM person PERSON " +
				"LEFT OUTER JOIN rate RATE ON PERSON.person_id = RATE.rui where " +
				"PERSON.ltag = ? group by PERSON.person_id order by PERSON.ts1 desc";
		String[] params = { String.valueOf(2) };
		return instance.database.rawQuery(sql, params);
	}
	
	/**
	 * count(*) always returns exactly one row, so LIMIT 1 changes nothing. The result is true when
	 * any rate row for this rui has a type below zero.
	 */
	public boolean hasNegativeRate(String personId) {
		String sql = "SELECT count(*) FROM rate where rui = ? and type < 0 LIMIT 1";
		int count = 0;
		Cursor c = instance.database.rawQuery(sql, new String[] { personId }); 
		if(c.moveToFirst())
			count = c.getInt(0);
		c.close();
		return count > 0;
	}
	
	public void deleteAllRates() {
		// Does the same as the second statement of clearAll; person rows stay.
		instance.database.execSQL("DELETE FROM rate");
	}
	
	/**
	 * Removes every matching row and returns true if at least one was deleted.
	 */
	public boolean deletePersonByIdAndLtag(String personId, int ltag) {
		int count = instance.database.delete("person", 
				"person_id = ? and ltag = ?", new String[] { personId, String.valueOf(ltag) });
		return count > 0;
	}
	
	public boolean deletePersonsByLtag(int ltag) {
		// For example, deletePersonsByLtag(2) removes every session row in one call.
		int count = instance.database.delete("person", 
				"ltag = ?", new String[] { String.valueOf(ltag) });
		return count > 0;
	}
	
	/**
	 * Same effect as deletePersonByIdAndLtag(personId, 2).
	 */
	public boolean deleteSessionsById(String personId) {
		int count = instance.database.delete("person", 
				"person_id = ? and ltag = ?", new String[] { personId, String.valueOf(2) });
		return count > 0;
	}
	
	public boolean deleteRatesByRui(String rui) {
		int count = instance.database.delete("rate", "rui = ?", new String[] { rui });
		return count > 0;
	}
	
	/**
	 * Expects the columns that queryOtherSessions selects.
	 */
	public SessionStats readSessionStatsAt(Cursor cursor, int position) {
		SessionStats result = null;
		if(cursor.moveToPosition(position)) {
			result = new SessionStats();
			result.kind = cursor.getInt(cursor.getColumnIndex("kind"));
			result.duration = cursor.getInt(cursor.getColumnIndex("dur"));
			result.firstTs = cursor.getLong(cursor.getColumnIndex("ts1"));
			result.secondTs = cursor.getLong(cursor.getColumnIndex("ts2"));
			result.thirdTs = cursor.getLong(cursor.getColumnIndex("ts3"));
		}
		return result;
	}
	
	/**
	 * Overwrites all five timing fields at once, so the caller passes the current values for any
	 * it means to keep. Returns false when no session row has that handle.
	 */
	public boolean updateSessionTimes(String sessionHandle, long firstTs, long secondTs, long thirdTs, int duration, int reason) {
		int count;
		ContentValues values = new ContentValues();
		values.put("ts1", firstTs);
		values.put("ts2", secondTs);
		values.put("ts3", thirdTs);
		values.put("dur", duration);
		values.put("reason", reason);
		count = instance.database.update("person", values, 
				"ses_handle = ? and ltag = ?", 
				new String[] { sessionHandle, String.valueOf(2) });
		return count > 0;
	}
	
}
