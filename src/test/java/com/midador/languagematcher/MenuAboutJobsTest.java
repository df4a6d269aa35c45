/*
 * Checks two More-menu paths that hand off to other apps, through host.external, the intents the
 * app starts outside itself. The ringtone test feeds a picker result back to the top activity
 * through Robolectric's shadow and checks the stored ringtone. The About test compares the version
 * label with the manifest's versionName and clicks every link row, checking each intent's action
 * and data.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The More menu's ringtone picker and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuAboutJobsTest extends JobSteps {

	/**
	 * The newest external intent; it throws if none has been started yet.
	 */
	private Intent lastExternal() {
		return host.external.get(host.external.size() - 1);
	}

	@Test
	public void moreMenuPicksAndStoresTheRingtone() {
		members("ann:us:en:ko");
		logIn();
		closeNotice();
		host.click(R.id.iv_more);
		host.click(R.id.layout_rings);
		Intent picker = lastExternal();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// Any media URI serves; the test only checks that it is stored back as the same string.
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// receiveResult delivers the reply to the activity's onActivityResult as if the picker had
		// returned it.
		shadowOf(host.top()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), store().getRingtone(host.app));
	}

	@Test
	public void aboutShowsManifestVersionAndStartsEachLink() throws Exception {
		members("ann:us:en:ko");
		logIn();
		closeNotice();
		host.click(R.id.iv_more);
		host.click(R.id.layout_info);
		BTAbout about = host.top(BTAbout.class);
		// The manifest is read from disk relative to the working directory, and the first
		// versionName attribute is taken.
		Matcher m = Pattern.compile("versionName=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		assertTrue(m.find());
		assertEquals("v" + m.group(1), text(R.id.tv_ver));

		// The two arrays are paired by index: each row must start a view intent for the URL string
		// at the same position.
		int[] rows = { R.id.layout_notice, R.id.layout_terms, R.id.layout_privacy, R.id.layout_rate };
		int[] urls = { R.string.notice_url, R.string.terms_url, R.string.privacy_url, R.string.googleplay_market_url };
		for (int i = 0; i < rows.length; i++) {
			host.click(rows[i]);
			assertEquals(Intent.ACTION_VIEW, lastExternal().getAction());
			assertEquals(about.getString(urls[i]), lastExternal().getDataString());
		}
		host.click(R.id.layout_email);
		assertEquals(Intent.ACTION_SENDTO, lastExternal().getAction());
		assertEquals("mailto", lastExternal().getData().getScheme());
		host.click(R.id.layout_share);
		assertEquals(Intent.ACTION_SEND, lastExternal().getAction());
		assertTrue(lastExternal().getStringExtra(Intent.EXTRA_TEXT).contains(about.getString(R.string.googleplay_url)));
		// Six intents: four links, the email and the share; the count starts at zero because each
		// test gets a new Host.
		assertEquals(6, host.external.size());
	}
}
