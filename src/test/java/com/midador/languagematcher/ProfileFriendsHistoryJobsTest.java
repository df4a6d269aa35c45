/*
 * Covers the screens that act on one member: the profile with its rate dialog, the friends list
 * and the call history. addMembers gives ann three others with known countries, languages and
 * birth years; ana's time-zone offset is 3 hours ahead of the local one. Rates are read back from
 * ann's server account by full email, and list icons by the drawable resource a row's image came
 * from. The history test writes sessions straight into the database and then checks how
 * BTCallLogActivity groups, deletes and opens them.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.midador.core.AppUtils;
import com.midador.core.CallRow;
import com.midador.core.MidadorDbHelper;
import com.midador.core.RateRecord;
import com.midador.server.AppServer;

import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A member's profile and the rate dialog, the friends screen, the call history. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFriendsHistoryJobsTest extends JobSteps {
	static final String ME = "ann@example.com";
	MainActivity main;

	private void addMembers() {
		members("ann:us:en:ja");
		// Adding 3 hours to the local raw offset is what makes the profile show "(+3h)" and a
		// clock 3 hours ahead.
		host.server.addMember("ana@mail.example", "secret1", "jp", 0, 1995, "ja", "en,fr").tzoffset =
				TimeZone.getDefault().getRawOffset() + 3 * 3600000;
		host.server.addMember("bob@mail.example", "secret1", "de", 1, 1980, "de", "en");
		host.server.addMember("cid@mail.example", "secret1", "fr", 1, 1985, "fr", "de");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The position of the member with this screen name in a list of CallRow or RateRecord rows. */
	private static int find(Adapter a, String sname) {
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Rows must be CallRow or RateRecord; any other item type fails with a
			// ClassCastException.
			if (sname.equals(o instanceof CallRow ? ((CallRow) o).screenName : ((RateRecord) o).name)) {
				return i;
			}
		}
		// A missing name fails the test naming the member instead of returning a bad position.
		throw new AssertionError("no row " + sname);
	}

	private static int icon(View v, int id) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so icons compare
		// by R.drawable values.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private void logInToTheList() {
		logIn();
		closeNotice();
		main = host.top(MainActivity.class);
	}

	private BTRtcActivity profile(String sname) {
		ListView list = (ListView) main.findViewById(R.id.lv_member);
		host.clickItem(list, find(main.adapter, sname));
		return host.top(BTRtcActivity.class);
	}

	private int listIcon(String sname) {
		ListView list = (ListView) main.findViewById(R.id.lv_member);
		// row() lays the list out first, so the row view exists before its icon is read.
		return icon(row(list, find(main.adapter, sname)), R.id.iv_sex);
	}

	private AppServer.Rate rate(String sname) {
		// Null when ann has no rate for that member.
		return host.server.account(ME).rates.get(sname + "@mail.example");
	}

	@Test
	public void profileShowsMemberAndRatesAsFriendBlockAndSpam() throws Exception {
		addMembers();
		logInToTheList();
		host.click(R.id.iv_nice_people);
		assertEquals(View.VISIBLE, host.find(R.id.tv_no_frnd).getVisibility());
		host.back();
		BTRtcActivity p = profile("ana");
		assertEquals("Japan", text(R.id.tv_country_name));
		assertEquals(String.valueOf(AppUtils.currentYear() - 1995), text(R.id.tv_age));
		assertEquals("Japanese", text(R.id.tv_nls));
		assertEquals("English, French", text(R.id.tv_tls));
		long there = System.currentTimeMillis() + 3 * 3600000;
		String tz = text(R.id.tv_tz);
		// The minute may change between taking "there" and drawing the label, so the minute before
		// is accepted too.
		assertTrue(tz, tz.equals(DateFormat.format("kk:mm", there) + " (+3h)")
				|| tz.equals(DateFormat.format("kk:mm", there - 60000) + " (+3h)"));

		host.click(R.id.iv_rate);
		host.click(R.id.layout_friend);
		host.click(R.id.bt_ok);
		// A friend is stored as type 1, and both the profile and the list switch to the friend
		// icon.
		assertEquals(1, rate("ana").type);
		assertEquals(R.drawable.ic_nice_person, icon(p.getWindow().getDecorView(), R.id.iv_sex));
		host.back();
		assertEquals(R.drawable.ic_nice_person, listIcon("ana"));

		p = profile("bob");
		host.click(R.id.iv_rate);
		host.click(R.id.layout_block);
		host.click(R.id.bt_ok);
		// A block is stored as type -1, and the profile offers unblock in place of rate.
		assertEquals(-1, rate("bob").type);
		assertEquals(View.VISIBLE, p.findViewById(R.id.iv_unblock).getVisibility());
		host.back();
		assertEquals(R.drawable.ic_block_person, listIcon("bob"));
		p = profile("bob");
		host.click(R.id.iv_unblock);
		host.click(R.id.bt_ok);
		// Unblocking removes the rate, and the plain person icon returns.
		assertNull(rate("bob"));
		assertEquals(View.VISIBLE, p.findViewById(R.id.iv_rate).getVisibility());
		host.back();
		assertEquals(R.drawable.ic_person, listIcon("bob"));

		profile("cid");
		host.click(R.id.iv_rate);
		host.click(R.id.layout_spam);
		host.click(R.id.bt_ok);
		// A spam rate without details only toasts and sends nothing; with text it is stored as
		// type -2 with that text.
		assertEquals(p.getString(R.string.input_details), host.toast());
		assertNull(rate("cid"));
		host.type(R.id.et_desc, "rude words");
		host.click(R.id.bt_ok);
		assertEquals(-2, rate("cid").type);
		assertEquals("rude words", rate("cid").desc);
		host.back();
		assertEquals(R.drawable.ic_block_person, listIcon("cid"));

		host.click(R.id.iv_nice_people);
		BTFriendActivity friends = host.top(BTFriendActivity.class);
		// Only ana was rated a friend; bob's block was undone and cid's rate is spam.
		assertEquals(1, friends.friendAdapter.getCount());
		assertEquals(View.GONE, friends.findViewById(R.id.tv_no_frnd).getVisibility());
		assertEquals("ana", text(row((ListView) friends.findViewById(R.id.lv_member), 0), R.id.tv_screen_name));
	}

	@Test
	public void friendsListDeleteWithConfirmAndOpenFetchingMemberFirst() throws Exception {
		addMembers();
		AppServer.Account me = host.server.account(ME);
		// dan is a friend with status 0, which makes him the case that only toasts when opened.
		host.server.addMember("dan@mail.example", "secret1", "fr", 0, 2000, "fr", "en").status = 0;
		for (String friend : new String[] { "ana", "dan", "bob" }) {
			AppServer.Rate r = new AppServer.Rate();
			r.type = 1;
			me.rates.put(friend + "@mail.example", r);
		}
		logInToTheList();
		host.click(R.id.iv_nice_people);
		BTFriendActivity friends = host.top(BTFriendActivity.class);
		ListView list = (ListView) friends.findViewById(R.id.lv_member);
		assertEquals(3, friends.friendAdapter.getCount());

		row(list, find(friends.friendAdapter, "bob")).findViewById(R.id.iv_delete).performClick();
		// settle lets the confirmation dialog open before its message is read.
		host.settle();
		assertEquals(friends.getString(R.string.delete_nice_one_xx, "bob"), text(R.id.tv_msg));
		host.click(R.id.bt_ok);
		// Deleting a friend sends a rate of type "0", which removes the rate on the server.
		assertEquals("0", host.server.lastParams(AppServer.RATE).get("type"));
		assertNull(rate("bob"));
		assertEquals(2, friends.friendAdapter.getCount());

		host.clickItem(list, find(friends.friendAdapter, "ana"));
		assertEquals("ana", text(R.id.tv_screen_name));
		host.back();

		// dan is no member of the local list: fetched first, offline he only toasts.
		host.clickItem(list, find(friends.friendAdapter, "dan"));
		assertEquals(friends.getString(R.string.not_online_user), host.toast());
		host.server.account("dan@mail.example").status = 1;
		host.clickItem(list, find(friends.friendAdapter, "dan"));
		// Opening dan asks the MEMBER route for him by his full email as "rui" before his profile
		// opens.
		Map<String, String> sent = host.server.lastParams(AppServer.MEMBER);
		assertEquals("dan@mail.example", sent.get("rui"));
		BTRtcActivity p = host.top(BTRtcActivity.class);
		assertEquals("dan", text(R.id.tv_screen_name));
		assertEquals("France", text(R.id.tv_country_name));
	}

	@Test
	public void historyListsSessionsDeletesSelectedAndOpensPastCalls() throws Exception {
		addMembers();
		logInToTheList();
		host.click(R.id.iv_history);
		assertEquals(View.VISIBLE, host.find(R.id.tv_nohistory).getVisibility());
		host.back();
		MidadorDbHelper db = MidadorDbHelper.getInstance(host.app);
		long now = System.currentTimeMillis();
		// Four sessions: ana twice, kind alternating 0, 1, 0, 1 and start times 4, 3, 2 and 1
		// minutes ago.
		String[] who = { "ana", "ana", "bob", "cid" };
		for (int i = 0; i < who.length; i++) {
			CallRow s = (CallRow) main.adapter.getItem(find(main.adapter, who[i]));
			s.sessionHandle = "h" + i;
			s.kind = i % 2;
			s.firstTs = now - 60000 * (4 - i);
			db.insertPerson(s, 2);
		}
		// ana's later call was answered and lasted 65 s, as the call states store it.
		db.updateSessionTimes("h1", now - 180000, now - 179000, now - 114000, 65, 0);
		db.close();

		host.click(R.id.iv_history);
		BTCallLogActivity log = host.top(BTCallLogActivity.class);
		ListView list = (ListView) log.findViewById(R.id.lv_history);
		// Three rows for four sessions: ana's two calls share one row.
		assertEquals(3, log.adapter.getCount());
		assertEquals(View.GONE, log.findViewById(R.id.tv_nohistory).getVisibility());
		for (String sname : new String[] { "bob", "cid" }) {
			row(list, find(log.adapter, sname)).findViewById(R.id.cb_select).performClick();
		}
		host.click(R.id.iv_delete);
		host.click(R.id.bt_ok);
		// Only the ticked bob and cid rows are deleted, leaving ana's row.
		assertEquals(1, log.adapter.getCount());
		assertEquals("ana", text(row(list, 0), R.id.tv_screen_name));

		host.clickItem(list, 0);
		BTRtcActivity p = host.top(BTRtcActivity.class);
		assertEquals("ana", text(R.id.tv_screen_name));
		host.click(R.id.iv_flip);
		ListView calls = (ListView) p.findViewById(R.id.lv_list);
		assertEquals(View.VISIBLE, calls.getVisibility());
		assertEquals(2, calls.getAdapter().getCount());
		// Row 0 is h1, the later and answered call, with the ic_mt icon; row 1 is h0 with ic_mo_x,
		// so the newest call comes first.
		assertEquals(R.drawable.ic_mt, icon(row(calls, 0), R.id.iv_kind));
		assertEquals("1m 5s", text(row(calls, 0), R.id.tv_dur));
		assertEquals(R.drawable.ic_mo_x, icon(row(calls, 1), R.id.iv_kind));
	}
}
