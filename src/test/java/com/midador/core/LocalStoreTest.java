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

/** The rules of the local store: call sessions as the call screens read them, and the settings. */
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

		// The call ends: its times are kept by handle, the profile screen reads them by row.
		assertTrue(db.updateSessionTimes("h1", 1000, 1500, 1600, 42, 3));
		CallRow s = db.getPersonByRowId(h1, 2);
		assertEquals(2, s.kind);
		assertEquals(42, s.duration);
		assertEquals(1500, s.secondTs);
		assertEquals(1600, s.thirdTs);

		// The call history (CallLogAdapter): one row per person.
		c = db.queryLatestSessionPerPerson();
		assertEquals(2, c.getCount());
		c.close();

		// A newer call blanks the person's older session rows but keeps their times.
		db.clearPersonDetails(ann.personId, 2000);
		assertNull(db.getPersonByRowId(h1, 2).screenName);
		assertEquals(42, db.getPersonByRowId(h1, 2).duration);
		c = db.queryOtherSessions(ann.personId, 1000);
		assertEquals(1, c.getCount());
		assertEquals(0, db.readSessionStatsAt(c, 0).kind);
		c.close();
	}

	@Test
	public void settingsKeepAuthFlagsCredentialsAndTheNoticeWindow() {
		AppPreferences p = AppPreferences.getInstance(host.app);
		assertTrue(p.isReminderEnabled());
		p.disableReminder();
		p.setAuthFlags(3);
		p.setAuthFlag(2, false);
		p.setAuthFlag(2, false);
		p.saveCredentials("1000", "tok");
		long day = 86400000L, now = System.currentTimeMillis();
		p.updateNotificationTime(now - 31 * day);
		assertFalse(p.hasViewFlag(1));
		p.updateNotificationTime(now - day);
		assertTrue(p.hasViewFlag(1));
		p.setViewFlag(1, false);
		p.updateNotificationTime(now - 2 * day);
		assertFalse(p.hasViewFlag(1));

		// As a new process reads them.
		p = new AppPreferences(host.app);
		assertTrue(p.hasAuthFlag(1));
		assertFalse(p.hasAuthFlag(2));
		assertEquals("1000", p.getUsername());
		assertEquals("tok", p.getPassword());
		assertFalse(p.isReminderEnabled());
		p.updateNotificationTime(now - 2 * day);
		assertFalse(p.hasViewFlag(1));
		p.saveCredentials("1000", "");
		assertEquals("", p.getUsername());
		assertEquals("", p.getPassword());
	}
}
