/*
 * Checks what the server's notices and system codes put on the member list. The server's fields
 * are set before login so its replies carry them; the test then checks the banners and the
 * external intents their taps start. Two failing list requests open BTSystemCmdActivity with
 * different messages. The -300 case logs out, so the closing part checks that Back leaves the app
 * and that the next login skips the data-rate notice.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.ViewGroup;

import com.midador.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the server's cdata and system codes show on the member list. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest extends JobSteps {

	@Test
	public void serverNoticesShowBannersSystemScreenAndDataRateNotice() {
		members("ann:us:en:ko");
		host.server.flags = 2;
		host.server.vc = 99;
		host.server.noti = System.currentTimeMillis();
		logIn();
		// Ticking this box before closing the notice is what the last check of the test depends
		// on.
		host.click(R.id.cb_not_show);
		closeNotice();
		// The ad area is shown and holds exactly one view.
		assertTrue(shown(R.id.layout_ad) && ((ViewGroup) host.find(R.id.layout_ad)).getChildCount() == 1);
		assertTrue(shown(R.id.layout_update_version) && shown(R.id.layout_service_noti));
		host.click(R.id.layout_service_noti);
		assertFalse(shown(R.id.layout_service_noti));
		host.click(R.id.layout_update_version);
		// The service-notice tap starts the notice URL first, then the update banner starts the
		// store URL, in that order.
		assertEquals(s(R.string.notice_url) + " " + s(R.string.googleplay_market_url),
				host.external.get(0).getDataString() + " " + host.external.get(1).getDataString());

		long until = System.currentTimeMillis() + 3600000;
		// A -301 reply carries its end time as the message; the screen formats it with the
		// etc_format pattern.
		host.server.failNext(AppServer.MAIN_LIST, -301, String.valueOf(until));
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_refresh));
		host.top(BTSystemCmdActivity.class);
		assertEquals(s(R.string.server_maintenance, DateFormat.format(s(R.string.etc_format), until)), text(R.id.tv_msg));
		// The maintenance screen has no update button, while the -300 screen below shows one.
		assertFalse(shown(R.id.bt_update));
		host.back();
		host.server.failNext(AppServer.MAIN_LIST, -300, null);
		request(AppServer.MAIN_LIST, () -> host.click(R.id.iv_refresh));
		host.top(BTSystemCmdActivity.class);
		assertEquals(s(R.string.not_support_version), text(R.id.tv_msg));
		assertTrue(shown(R.id.bt_update));
		host.click(R.id.bt_update);
		assertEquals(Intent.ACTION_VIEW, host.external.get(2).getAction());
		assertEquals(s(R.string.googleplay_market_url), host.external.get(2).getDataString());
		// The -300 reply clears auth flag 2, so the app counts as logged out.
		assertFalse(store().hasAuthFlag(2));

		// logged out by -300: Back leaves, and the next login shows no data-rate notice again
		host.back();
		host.back();
		// Two Backs close every screen, so no member list stays under the system screen.
		assertTrue(host.stack.isEmpty());
		host.launch();
		host.type(R.id.et_password, "secret1");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));
		host.top(MainActivity.class);
		assertFalse(shown(R.id.cb_not_show));
	}
}
