package com.midador.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.midador.core.AppPreferences;
import com.midador.core.AppUtils;
import com.midador.core.CallRow;
import com.midador.core.MidadorDbHelper;
import com.midador.languagematcher.Host;
import com.midador.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A request's result broadcast, and what a login reply leaves in the store the screens read. */
@RunWith(RobolectricTestRunner.class)
public class RequestResultTest {
	static final String A = "com.midador.languagematcher.intent.action.CMDREQ";
	Host host;
	AppPreferences store;
	MidadorDbHelper db;
	final List<Intent> got = new ArrayList<>();

	@Before
	public void open() throws Exception {
		host = new Host();
		store = AppPreferences.getInstance(host.app);
		db = MidadorDbHelper.getInstance(host.app);
		IntentFilter f = new IntentFilter();
		for (String a : new String[] { "LOGIN", "MAINLIST", "UNREG", "INITIATE" }) {
			f.addAction(A + a);
		}
		f.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got.add(i);
			}
		}, f);
	}

	@After
	public void close() {
		host.close();
	}

	Intent await(String action) {
		host.until(action, () -> got.stream().anyMatch(i -> i.getAction().equals(A + action)));
		Intent in = got.stream().filter(i -> i.getAction().equals(A + action)).findFirst().get();
		got.clear();
		return in;
	}

	Intent with(String... kv) {
		Intent in = new Intent();
		for (int i = 0; i < kv.length; i += 2) {
			in.putExtra(kv[i], kv[i + 1]);
		}
		return in;
	}

	AppServer.Rate rate(int type) {
		AppServer.Rate r = new AppServer.Rate();
		r.type = type;
		return r;
	}

	@Test
	public void loginReplyIsStoredSoThePeopleAndRatesJoin() {
		AppServer.Account me = host.server.addMember("me@x.org", "pw", "JP", 1, 1980, "ja", "en");
		AppServer.Account ann = host.server.addMember("ann@x.org", "pw", "FR", 0, 1990, "fr,de", "en");
		AppServer.Account bob = host.server.addMember("bob@x.org", "pw", "US", 1, 1985, "en", "ja");
		ann.greeting = "salut";
		ann.latestTs = "1000";
		bob.latestTs = "2000";
		bob.tzoffset = 3600000;
		me.rates.put("ann@x.org", rate(1));
		me.rates.put("bob@x.org", rate(-1));
		host.server.flags = 2;
		host.server.vc = 7;
		host.server.noti = System.currentTimeMillis();
		new LoginRequest(host.app, db, with("email", "me@x.org", "password", "pw", "gcmid", "g")).start2();
		Intent in = await("LOGIN");
		assertEquals(0, in.getIntExtra("rc", -1));
		assertEquals(me.rid, in.getStringExtra("rid"));
		assertEquals(me.token, in.getStringExtra("token"));
		assertEquals(3, in.getIntExtra("size", 0));
		assertTrue(store.hasAuthFlag(1) && store.hasAuthFlag(2));
		assertTrue(store.hasViewFlag(256) && store.hasViewFlag(1));
		assertEquals(7, store.getMode());
		assertEquals("me@x.org", store.getAccount().email);
		assertEquals("[ja]", store.getLanguages(0).toString());

		// The member list (MainAdapter), latest first, without me; each row joins its rate.
		Cursor c = db.queryActiveContacts();
		assertEquals(2, c.getCount());
		CallRow b = db.readPersonAt(c, 0), a = db.readPersonAt(c, 1);
		c.close();
		assertEquals("bob@x.org", AppUtils.decodePrefixedString(b.personId));
		assertEquals(-1, b.rateType);
		assertEquals(3600000, b.tzOffset);
		assertEquals("ann", a.screenName);
		assertEquals("salut", a.greeting);
		assertEquals("fr,de", a.nativeLanguages);
		assertEquals("en", a.targetLanguages);
		assertEquals(1990, a.yearOfBirth);
		assertEquals(1, a.rateType);
		assertEquals(-1, a.tzOffset);
		// A blocked member's call is refused (GcmService), a friend's is not.
		assertTrue(db.hasNegativeRate(b.personId));
		assertFalse(db.hasNegativeRate(a.personId));
		// The friends list (FriendAdapter) carries the friend's details and finds the member row.
		c = db.queryRatesByType(1);
		assertEquals(1, c.getCount());
		assertEquals("ann", db.readRateAt(c, 0).name);
		assertEquals(a.rowId, db.getPersonNameById(db.readRateAt(c, 0).personId).rowId);
		c.close();
	}

	@Test
	public void errorCodesComeBackWithTheirArgument() {
		host.server.addMember("me@x.org", "pw", "JP", 1, 1980, "ja", "en");
		AppServer.Account ann = host.server.addMember("ann@x.org", "pw", "FR", 0, 1990, "fr", "en");
		store.saveCredentials(host.server.account("me@x.org").rid, host.server.account("me@x.org").token);
		store.setAuthFlags(3);

		// A retryable error clears auth flag 2 (login needed), and sys_arg comes back.
		host.server.failNext(AppServer.MAIN_LIST, -9, "relogin");
		new MainListRequest(host.app, db, with()).start2();
		Intent in = await("MAINLIST");
		assertEquals(-9, in.getIntExtra("rc", 0));
		assertEquals("relogin", in.getStringExtra("sys_arg"));
		assertFalse(store.hasAuthFlag(2));
		assertTrue(store.hasAuthFlag(1));

		// Removing the account keeps the flag through a retryable error.
		store.setAuthFlags(3);
		new UnregisterRequest(host.app, db, with("email", "me@x.org", "password", "no")).start2();
		assertEquals(-4, await("UNREG").getIntExtra("rc", 0));
		assertTrue(store.hasAuthFlag(2));

		// A busy member: -101 carries the member's session status (2, in a call) for the caller.
		ann.gcmId = "g";
		AppServer.Call call = new AppServer.Call();
		call.caller = ann.email;
		call.callee = "bob@x.org";
		call.accepted = true;
		host.server.calls.add(call);
		new InitiateRequest(host.app, db, with("rui", AppUtils.encodeWithPrefix(ann.email), "ses_handle", "h1")).start2();
		in = await("INITIATE");
		assertEquals(-101, in.getIntExtra("rc", 0));
		assertEquals(2, in.getIntExtra("ses_status", 5));
		assertEquals("h1", in.getStringExtra("ses_handle"));
		assertNull(in.getStringExtra("rugi"));
		assertEquals(host.server.svk, store.getDisplayName());
	}
}
