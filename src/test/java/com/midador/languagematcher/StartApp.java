package com.midador.languagematcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app under Robolectric as Android starts it, from the
 * launcher (BTStartup), with the host's part done by Host, and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		try {
			host.launch();
			System.out.println(host.describe());
		} finally {
			host.close();
		}
	}
}
