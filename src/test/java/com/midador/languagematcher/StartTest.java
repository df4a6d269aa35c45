/*
 * Starts the app from nothing, through a new Host per test, which the @After step closes. A fresh
 * install ends on the registration screen above MainActivity with a registration id stored. A
 * device that reports the product "sdk" opens no screen and only shows a toast.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midador.core.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** A fresh install starts through BTStartup and MainActivity on the registration screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	Host host;

	@After
	public void close() {
		host.close();
	}

	@Test
	public void freshInstallReachesRegistrationThroughMainActivity() throws Exception {
		host = new Host();
		host.launch();
		BTAuthActivity auth = host.top(BTAuthActivity.class);
		// The login screen opens over MainActivity, so the stack holds two screens with
		// MainActivity at the bottom.
		assertEquals(2, host.stack.size());
		assertTrue(host.stack.get(0).get() instanceof MainActivity);
		assertFalse(AppPreferences.getInstance(auth).getGcmId().isEmpty());
		assertTrue(host.describe(), host.describe().contains(auth.getString(R.string.register)));
	}

	@Test
	public void anEmulatorStopsAtTheStart() throws Exception {
		// The product is set before the Host starts, so the app sees "sdk" from its first check.
		ShadowBuild.setProduct("sdk");
		host = new Host();
		host.launch();
		assertTrue("no screen opens", host.stack.isEmpty());
		assertEquals("emulator!", ShadowToast.getTextOfLatestToast());
	}
}
