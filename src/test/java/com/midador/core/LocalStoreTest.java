package com.midador.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.midador.languagematcher.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the local store: call sessions as the call screens read them, and the notice window. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
	Host host;

	@Before
	public void open() throws Exception {
		host = new Host();
	}

	@After
	public void close() {
		host.close();
	}

	// A session row as GcmService stores an incoming call from the pushed ru_row.
	long session(MidadorDbHelper db, String id, String handle, int kind, long ts1) {
		CallRow row = AppUtils.parseUserJson("{id:'" + id + "',sname:'" + id.substring(0, 3)
				+ "',country:'FR',sex:0,yob:1990,greeting:'',latest_ts:'1',status:1,nls:['fr'],tls:['en']}");
		row.sessionHandle = handle;
		row.kind = kind;
		row.firstTs = ts1;
		return db.insertPerson(row, 2);
	}

	@Test
	public void sessionsAreReadByKindAndPersonWithTheirRate() {
		MidadorDbHelper db = MidadorDbHelper.getInstance(host.app);
		long h1 = session(db, "ann@x.org", "h1", 2, 1000);
		session(db, "ann@x.org", "h2", 0, 2000);
		session(db, "bob@x.org", "h3", 2, 500);
		RateRecord block = new RateRecord();
		block.personId = AppUtils.encodeWithPrefix("ann@x.org");
		block.type = -1;
		db.insertRate(block);

		// The ringing screen (AlertingAdapter): incoming calls since the first invitation.
		Cursor c = db.querySessionsByKind(2, 800);
		assertEquals(1, c.getCount());
		CallRow ann = db.readSummaryAt(c, 0);
		c.close();
		assertEquals(h1, ann.rowId);
		assertEquals("ann", ann.screenName);
		assertEquals(-1, ann.rateType);

		// A newer call blanks the person's older session rows but keeps them as past calls.
		db.clearPersonDetails(ann.personId, 2000);
		assertNull(db.getPersonByRowId(h1, 2).screenName);
		c = db.queryOtherSessions(ann.personId, 1000);
		assertEquals(1, c.getCount());
		assertEquals(0, db.readSessionStatsAt(c, 0).kind);
		c.close();

		// The call history (CallLogAdapter): one row per person, of the latest session.
		c = db.queryLatestSessionPerPerson();
		assertEquals(2, c.getCount());
		assertEquals("ann", db.readPersonAt(c, 0).screenName);
		c.close();
	}

	@Test
	public void aServiceNoticeShowsWithinThirtyDaysUntilSeen() {
		AppPreferences p = AppPreferences.getInstance(host.app);
		long day = 86400000L, now = System.currentTimeMillis();
		p.updateNotificationTime(now - 31 * day);
		assertFalse(p.hasViewFlag(1));
		p.updateNotificationTime(now - day);
		assertTrue(p.hasViewFlag(1));
		p.setViewFlag(1, false);
		p.updateNotificationTime(now - 2 * day);
		assertFalse(p.hasViewFlag(1));

		// As a new process reads it: a notice no newer than the one seen stays hidden.
		p = new AppPreferences(host.app);
		p.updateNotificationTime(now - 2 * day);
		assertFalse(p.hasViewFlag(1));
	}

	@Test
	public void aTokenWithAColonIsReadBackWhole() {
		AppPreferences.getInstance(host.app).saveCredentials("1001", "ab:cd");
		AppPreferences p = new AppPreferences(host.app);
		assertEquals("1001", p.getUsername());
		assertEquals("ab:cd", p.getPassword());
	}
}
