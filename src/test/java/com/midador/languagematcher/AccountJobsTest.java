/*
 * Robolectric tests that drive the account screens through the host and a fake AppServer, then
 * assert on toasts, view text, what the server stored and the local store. Each test starts from
 * launch or logIn, types and clicks by view id, and wraps a click that posts a request in
 * request() with the endpoint expected. Input errors show up as one toast per click, and the
 * checks fire in a fixed order.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.server.AppServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register, log in, my info, remove the account; and their input checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobSteps {

	@Test
	public void registerRejectsBadInputThenSendsVerificationAndTurnsToLogin() {
		host.launch();
		// The address 'ann@example' fails the email check.
		host.type(R.id.et_email, "ann@example");
		host.type(R.id.et_password, "secret1");
		host.click(R.id.bt_sign);
		assertEquals(s(R.string.invalid_email), host.toast());
		// Surrounding spaces pass the email check, as the trimmed address stored on the server
		// below shows, while a five-character password fails.
		host.type(R.id.et_email, " ann.lee@example.com ");
		host.type(R.id.et_password, "12345");
		host.click(R.id.bt_sign);
		assertEquals(s(R.string.invalid_password), host.toast());

		host.type(R.id.et_password, "secret1");
		host.click(R.id.layout_country);
		pickRow(country("kr"));
		// One click on the sex row selects female, as the tv_sex check below confirms.
		host.click(R.id.layout_sex);
		host.click(R.id.layout_yob);
		// Row 10 of the year picker is stored as currentYear() - 24, checked against the server's
		// account below.
		pickRow(10);
		check(R.id.layout_native_lang, "ko");
		check(R.id.layout_target_lang, "en", "es");
		host.click(R.id.cb_agree);
		assertEquals("Korean|English, Spanish|" + s(R.string.female),
				text(R.id.tv_native_lang) + "|" + text(R.id.tv_target_lang) + "|" + text(R.id.tv_sex));
		request(AppServer.REGISTER, () -> host.click(R.id.bt_sign));

		AppServer.Account a = host.server.account("ann.lee@example.com");
		// The screen name sent is the email's local part, ann.lee.
		assertEquals("secret1 kr 0 " + (AppUtils.currentYear() - 24) + " ann.lee [ko] [en, es]",
				a.password + " " + a.country + " " + a.sex + " " + a.yob + " " + a.sname + " " + a.nls + " " + a.tls);
		assertEquals(s(R.string.sent_verification_email, "ann.lee@example.com"), text(R.id.tv_msg));
		host.click(R.id.bt_ok);
		assertNull(host.find(R.id.tv_msg));
		// After OK the screen switches to login: the message view is gone, the password is cleared
		// and the registration-only layouts are hidden.
		assertEquals(s(R.string.login), text(R.id.bt_sign));
		assertEquals("", text(R.id.et_password));
		assertFalse(shown(R.id.layout_reg) || shown(R.id.layout_toggle_sign));
		// Target languages are kept locally under key 1.
		assertEquals(Arrays.asList("en", "es"), store().getLanguages(1));
	}

	@Test
	public void logInStoresMembersAndRatedPagesAndShowsTheList() {
		AppServer.Account ann = host.server.addMember("ann@example.com", "secret1", "us", 0, 1990, "en", "ko");
		members("bob:kr:ko:en", "cy:kr:ko:en", "di:kr:ko:en");
		for (String rated : new String[] { "bob", "cy", "di" }) {
			AppServer.Rate rate = new AppServer.Rate();
			rate.type = rated.equals("di") ? -1 : 1;
			ann.rates.put(rated + "@example.com", rate);
		}
		// A page size of 2 splits the three rated members over two RATE_LIST pages.
		host.server.pageSize = 2;
		host.launch();
		host.click(R.id.layout_toggle_sign);
		host.type(R.id.et_email, "ann@example.com");
		// A wrong password gives auth_wrong_password and leaves the login form for a second try.
		host.type(R.id.et_password, "secret2");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));
		assertEquals(s(R.string.auth_wrong_password), host.toast());
		host.type(R.id.et_password, "secret1");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));

		host.top(MainActivity.class);
		// A successful login leaves only MainActivity on the stack.
		assertEquals(1, host.stack.size());
		// the second rated page was asked for, and all three rated members are stored: di blocked
		assertEquals("2", host.server.lastParams(AppServer.RATE_LIST).get("nr_page"));
		assertEquals(2, rows(db -> db.queryRatesByType(1)));
		assertTrue(MidadorDbHelper.getInstance(host.app).hasNegativeRate(AppUtils.encodeWithPrefix("di@example.com")));
		// the first page held ann herself and one other member
		assertEquals(1, rows(MidadorDbHelper::queryActiveContacts));
		// The list shows that one contact, and the load-more view is shown after the full first
		// page.
		assertEquals(1, host.top(MainActivity.class).adapter.getCount());
		assertTrue(shown(R.id.tv_loadmore));
		// The stored username is the server's rid for ann, not her email.
		assertEquals(ann.rid, store().getUsername());
	}

	@Test
	public void myInfoChangesAreSaved() {
		members("ann:us:en:ko");
		logIn();
		closeNotice();
		host.click(R.id.iv_more);
		host.click(R.id.layout_myinfo);
		assertEquals("ann", text(R.id.et_screen_name));
		// A name of spaces only is refused with input_screen_name.
		host.type(R.id.et_screen_name, "  ");
		host.click(R.id.iv_ok);
		assertEquals(s(R.string.input_screen_name), host.toast());
		host.type(R.id.et_screen_name, "Annie");
		host.type(R.id.et_greeting, "Hi there");
		// check toggles each row: en was already native, so ticking en and fr leaves only fr, as
		// the server receives below.
		check(R.id.layout_native_lang, "en", "fr");
		// Ko already counts, so four more reach the limit of five and ja is refused; the label
		// lists names alphabetically while the server receives codes in a different order.
		check(R.id.layout_target_lang, "ar", "bn", "zh", "de", "ja");
		assertEquals(s(R.string.cant_more_than_5), host.toast());
		assertEquals("Arabic, Bengali, Chinese, German, Korean", text(R.id.tv_target_lang));
		request(AppServer.MY_INFO, () -> host.click(R.id.iv_ok));

		host.top(MainActivity.class);
		AppServer.Account a = host.server.account("ann@example.com");
		assertEquals("Annie|Hi there|[fr]|[ar, bn, zh, de, ko]", a.sname + "|" + a.greeting + "|" + a.nls + "|" + a.tls);
		host.click(R.id.iv_more);
		host.click(R.id.layout_myinfo);
		// Reopening my info shows the saved name, greeting and native language.
		assertEquals("Annie|Hi there|French", text(R.id.et_screen_name) + "|" + text(R.id.et_greeting) + "|" + text(R.id.tv_native_lang));
	}

	@Test
	public void removingTheAccountClearsServerAndLocalData() {
		members("ann:us:en:ko", "bob:kr:ko:en");
		logIn();
		closeNotice();
		host.click(R.id.iv_more);
		host.click(R.id.layout_myinfo);
		host.click(R.id.bt_rm_account);
		// The removal form comes filled in with the logged-in email.
		assertEquals("ann@example.com", text(R.id.et_email));
		host.type(R.id.et_password, "secret1");
		host.click(R.id.bt_ok);
		// Removal closes every screen, so the test waits for an empty activity stack.
		host.until("the app closes", () -> host.stack.isEmpty());

		assertEquals(s(R.string.account_removed), host.toast());
		assertNull(host.server.account("ann@example.com"));
		// Local credentials, stored languages, contacts and rate rows are all cleared.
		assertEquals("", store().getCredentials());
		assertNull(store().getLanguages(0));
		assertEquals(0, rows(MidadorDbHelper::queryActiveContacts) + rows(db -> db.queryRatesByType(1)));
	}

	@Test
	public void registrationLoginAndRemovalChecksToast() {
		members("ann:us:en:ko");
		host.launch();
		host.type(R.id.et_email, "ann@example.com");
		host.type(R.id.et_password, "secret1");
		// The register checks run one per click: select_native, then select_target, then no_agree.
		host.click(R.id.bt_sign);
		assertEquals(s(R.string.select_native), host.toast());
		check(R.id.layout_native_lang, "en");
		host.click(R.id.bt_sign);
		assertEquals(s(R.string.select_target), host.toast());
		check(R.id.layout_target_lang, "ko");
		host.click(R.id.bt_sign);
		assertEquals(s(R.string.no_agree), host.toast());
		host.click(R.id.cb_agree);
		// ann already exists on the server, so REGISTER returns auth_user_existed.
		request(AppServer.REGISTER, () -> host.click(R.id.bt_sign));
		assertEquals(s(R.string.auth_user_existed), host.toast());

		host.click(R.id.layout_toggle_sign);
		host.type(R.id.et_email, "nobody@example.com");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));
		assertEquals(s(R.string.auth_no_user), host.toast());

		host.type(R.id.et_email, "ann@example.com");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));
		closeNotice();
		host.click(R.id.iv_more);
		host.click(R.id.layout_myinfo);
		// Unticking en leaves no native language, so saving my info is refused.
		check(R.id.layout_native_lang, "en");
		host.click(R.id.iv_ok);
		assertEquals(s(R.string.select_native), host.toast());
		host.click(R.id.bt_rm_account);
		// A blank email in the removal form is refused with input_email.
		host.type(R.id.et_email, " ");
		host.click(R.id.bt_ok);
		assertEquals(s(R.string.input_email), host.toast());
		host.type(R.id.et_email, "ann@example.com");
		host.type(R.id.et_password, "secret");
		// A wrong password on UNREGISTER keeps the account on the server, leaves my info on top
		// and auth flag 2 still set.
		request(AppServer.UNREGISTER, () -> host.click(R.id.bt_ok));
		assertEquals(s(R.string.auth_wrong_password), host.toast());
		host.top(BTMyInfoActivity.class);
		assertTrue(host.server.account("ann@example.com") != null);
		assertTrue(store().hasAuthFlag(2));
	}
}
