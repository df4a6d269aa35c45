/*
 * Drives the member list end to end through JobSteps. Each test adds members to host.server, logs
 * ann in, closes the data-rate notice, then acts on the screen. It checks both what MainActivity's
 * adapter holds and the parameters the server last recorded for a route. request() keeps this
 * order sound: it waits until the route's recorded parameters change and no progress dialog shows,
 * so reads right after it see the handled reply. The tests cover paging and refresh, the filter
 * and its saved criteria, leaving by Back, and a token changed on the server.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midador.core.AppUtils;
import com.midador.server.AppServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The member list, the filter, exit and log out; the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class MemberListJobsTest extends JobSteps {

	/**
	 * Counts the adapter rows of the MainActivity on top of the host's stack, i.e. the members the
	 * list holds now.
	 */
	int listed() {
		return host.top(MainActivity.class).adapter.getCount();
	}

	@Test
	public void listPagesThroughLoadMoreRefreshesAndSaysNoUser() {
		// With pageSize 2 the counts asserted below are 1 after the first reply and 3 after page
		// "2", out of four members.
		members("ann:us:en:ko", "bob:kr:ko:en", "cy:kr:ko:en", "di:kr:ko:en");
		host.server.pageSize = 2;
		logIn();
		closeNotice();
		assertEquals(1, listed());
		assertTrue(shown(R.id.tv_loadmore));
		request(AppServer.MAIN_LIST, () -> host.click(R.id.tv_loadmore));
		// Load more asks for page "2" after the first page, while a refresh below starts again at
		// page "0".
		assertEquals("2", host.server.lastParams(AppServer.MAIN_LIST).get("page"));
		assertEquals(3, listed());
		assertFalse(shown(R.id.tv_loadmore) || shown(R.id.tv_no_user));

		// Status 0 is what the logout path leaves on an account (see backOnTheListExitsOrLogsOut);
		// with every other member at 0 the refreshed list is empty and the no-user text replaces
		// it.
		for (String m : new String[] { "bob", "cy", "di" }) {
			host.server.account(m + "@example.com").status = 0;
		}
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_refresh));
		assertEquals("0", host.server.lastParams(AppServer.MAIN_LIST).get("page"));
		assertEquals(0, listed());
		assertTrue(shown(R.id.tv_no_user));
	}

	@Test
	public void filterIsSavedAndSentWithTheNextListRequest() {
		members("ann:us:en:ko", "bob:kr:ko:en", "cy:de:de:en");
		logIn();
		closeNotice();
		assertEquals(2, listed());
		host.click(R.id.iv_filter);
		// OK stays disabled until some criterion in the filter dialog changes.
		assertFalse(host.find(R.id.iv_ok).isEnabled());
		host.click(R.id.layout_country);
		// The row index is the code's position in CountryUtils' code list, so the pick follows the
		// list's order.
		pickRow(country("kr"));
		assertEquals("South Korea", text(R.id.tv_country));
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_ok));
		Map<String, String> p = host.server.lastParams(AppServer.MAIN_LIST);
		// Country and page are joined so one assert shows both: a filter change reloads from page
		// "0".
		assertEquals("kr 0", p.get("country") + " " + p.get("page"));
		assertEquals(1, listed());
		// The chosen country is kept in the stored profile as well as sent.
		assertEquals("kr", store().getProfile().country);

		host.click(R.id.iv_filter);
		host.click(R.id.layout_sex);
		pickRow(1);
		host.click(R.id.layout_age);
		pickRow(16);
		host.click(R.id.layout_nl);
		pickRow(language("ko"));
		host.click(R.id.layout_tl);
		pickRow(language("en"));
		// Sex row 1 shows as Female and age row 16 shows as 30.
		assertEquals("Female|30|Korean|English",
				text(R.id.tv_sex) + "|" + text(R.id.tv_age) + "|" + text(R.id.tv_nl) + "|" + text(R.id.tv_tl));
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_ok));
		p = host.server.lastParams(AppServer.MAIN_LIST);
		// The age is sent as a year of birth, current year minus 30, and Female is sent as sex
		// "0".
		assertEquals("0 " + (AppUtils.currentYear() - 30) + " ko en",
				p.get("sex") + " " + p.get("yob") + " " + p.get("nl") + " " + p.get("tl"));

		// "All" sends no criterion; a language set back to all alone is a change.
		host.click(R.id.iv_filter);
		host.click(R.id.layout_tl);
		host.click(R.id.layout_all_option);
		assertTrue(host.find(R.id.iv_ok).isEnabled());
		host.click(R.id.layout_sex);
		// Row 0 of the sex list is the "All" entry, as the check of the four labels below shows.
		pickRow(0);
		host.click(R.id.layout_age);
		host.click(R.id.layout_all_option);
		host.click(R.id.layout_country);
		host.click(R.id.layout_all_option);
		String all = s(R.string.all);
		assertEquals(all + all + all + all, text(R.id.tv_sex) + text(R.id.tv_age) + text(R.id.tv_tl) + text(R.id.tv_country));
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_ok));
		p = host.server.lastParams(AppServer.MAIN_LIST);
		assertFalse(p.containsKey("sex") || p.containsKey("yob") || p.containsKey("tl") || p.containsKey("country"));
		// The native language was not reset, so "ko" is still sent with the next request.
		assertEquals("ko", p.get("nl"));
	}

	@Test
	public void backOnTheListExitsOrLogsOut() {
		members("ann:us:en:ko");
		logIn();
		closeNotice();
		// The first Back opens a dialog; Cancel leaves MainActivity on top.
		host.back();
		host.click(R.id.bt_cancel);
		host.top(MainActivity.class);
		host.back();
		host.click(R.id.bt_exit);
		assertTrue(host.stack.isEmpty());
		// Plain exit closes every screen but leaves the account's status at 1 on the server.
		assertEquals(1, host.server.account("ann@example.com").status);

		// still logged in: the list comes back without the login screen
		request(AppServer.MAIN_LIST, () -> host.launch());
		host.top(MainActivity.class);
		host.back();
		host.click(R.id.bt_logout_exit);
		// Logout-exit closes only after its status request is answered, so the stack is polled
		// instead of checked at once.
		host.until("the app closes", () -> host.stack.isEmpty());
		assertEquals("0", host.server.lastParams(AppServer.SET_STATUS).get("status"));
		assertEquals(0, host.server.account("ann@example.com").status);
		// Logging out clears auth flag 2 in the stored preferences.
		assertFalse(store().hasAuthFlag(2));
	}

	@Test
	public void anExpiredLoginAsksToLogInAgainAndKeepsTheList() {
		members("ann:us:en:ko", "bob:kr:ko:en");
		logIn();
		closeNotice();
		// Any token other than the app's stored one makes the next request fail with the
		// not-matching reply.
		host.server.account("ann@example.com").token = "taken by another phone";
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_refresh));
		assertEquals(s(R.string.auth_token_not_match), host.toast());
		assertTrue(store().hasAuthFlag(1) && !store().hasAuthFlag(2));
		host.top(BTAuthActivity.class);
		// The login screen opens with the email already filled in, so only the password is typed.
		assertEquals("ann@example.com", text(R.id.et_email));
		host.type(R.id.et_password, "secret1");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));
		// The re-login is marked auth_only "1", which keeps the member list instead of reloading
		// it.
		assertEquals("1", host.server.lastParams(AppServer.LOGIN).get("auth_only"));
		// the list kept on screen, each member once
		assertEquals(1, listed());
	}
}
