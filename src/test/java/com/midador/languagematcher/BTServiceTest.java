/*
 * Starts BTService with svc_cmd intents and checks, through the fake AppServer, which endpoint
 * each command posted to. Routing is proven by taking a snapshot of every endpoint's last
 * parameters before a command and then requiring that only the expected one changed. Push commands
 * are observed through result broadcasts and the fake push service, and a hand-made socket server
 * covers a connection cut in the middle of a reply body.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.midador.core.AccountInfo;
import com.midador.core.AppPreferences;
import com.midador.core.AppUtils;
import com.midador.server.AppServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** BTService: each svc_cmd number reaches its request, and nothing runs while the app has no task. */
@RunWith(RobolectricTestRunner.class)
public class BTServiceTest {
	Host host;
	/**
	 * Action suffix plus rc from each push result broadcast, such as CMDREQCALLING-200.
	 */
	final List<String> got = new ArrayList<>();

	@After
	public void close() {
		host.close();
	}

	/**
	 * One intent carries the extras for every command, so any svc_cmd can be sent with this same
	 * helper.
	 */
	void send(int cmd) {
		Intent in = new Intent(host.app, BTService.class);
		in.putExtra("svc_cmd", cmd);
		in.putExtra("email", "me@x.org");
		in.putExtra("password", "pw");
		in.putExtra("rui", AppUtils.encodeWithPrefix("ann@x.org"));
		in.putExtra("rugi", "peer");
		in.putExtra("ses_handle", "h1");
		in.putStringArrayListExtra("nls", new ArrayList<>(Arrays.asList("ja")));
		in.putStringArrayListExtra("tls", new ArrayList<>(Arrays.asList("en")));
		in.putStringArrayListExtra("ses_handles", new ArrayList<>(Arrays.asList("h1")));
		in.putStringArrayListExtra("gcmids", new ArrayList<>(Arrays.asList("peer")));
		host.app.startService(in);
	}

	@Test
	public void eachCommandReachesItsRequestOnlyWhileTheAppRuns() throws Exception {
		host = new Host();
		// Command 102 sent before launch posts nothing to MAIN_LIST.
		send(102);
		host.settle();
		assertNull(host.server.lastParams(AppServer.MAIN_LIST));

		host.launch();
		IntentFilter f = new IntentFilter();
		f.addAction("com.midador.languagematcher.intent.action.CMDREQCALLING");
		f.addAction("com.midador.languagematcher.intent.action.CMDREQPUSHSDP");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				// only this test's session: a late push result of an earlier test can reach here too
				if ("h1".equals(i.getStringExtra("ses_handle"))) {
					got.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + i.getIntExtra("rc", 0));
				}
			}
		}, f);
		// Pairs of svc_cmd number and the AppServer endpoint it should post to.
		int[][] routes = { { 101, AppServer.LOGIN }, { 100, AppServer.REGISTER }, { 102, AppServer.MAIN_LIST },
				{ 108, AppServer.RATE }, { 109, AppServer.ACCEPT }, { 110, AppServer.INITIATE },
				{ 113, AppServer.CHAT_DATA }, { 116, AppServer.UNREGISTER }, { 121, AppServer.MY_INFO },
				{ 122, AppServer.SET_STATUS }, { 123, AppServer.END_CALL }, { 124, AppServer.RATE_LIST },
				{ 125, AppServer.MEMBER } };
		for (int[] r : routes) {
			// Indexed by endpoint constant, so every constant in routes must stay below 26.
			Map<?, ?>[] before = new Map<?, ?>[26];
			for (int[] o : routes) {
				before[o[1]] = host.server.lastParams(o[1]);
			}
			send(r[0]);
			// An identity comparison: it relies on each post leaving a new map object, so a repeat
			// post with equal parameters is still detected.
			host.until("svc_cmd " + r[0], () -> host.server.lastParams(r[1]) != before[r[1]]);
			host.settle();
			for (int[] o : routes) {
				// o != r compares array references and skips only the route under test.
				if (o != r) {
					assertEquals("svc_cmd " + r[0] + " posted to " + o[1], before[o[1]], host.server.lastParams(o[1]));
				}
			}
		}
		// The pushes: call and SDP (the sender key came with a reply's cdata) reach GCM, which
		// knows no "peer" yet; then bye and deny reach the peer.
		send(111);
		send(114);
		host.until("push results", () -> got.size() == 2);
		// Both results carry rc -200 and can arrive in either order, hence the sort.
		Collections.sort(got);
		assertEquals(Arrays.asList("CMDREQCALLING-200", "CMDREQPUSHSDP-200"), got);
		// GCM's NotRegistered is reported to the server for the plain member id.
		host.until("group id report", () -> host.server.lastParams(AppServer.GROUP_ID) != null);
		assertEquals("ann@x.org", host.server.lastParams(AppServer.GROUP_ID).get("rui"));
		assertEquals("1", host.server.lastParams(AppServer.GROUP_ID).get("NotRegistered"));
		AccountInfo me = new AccountInfo();
		me.email = "me@x.org";
		me.country = me.sex = me.yearOfBirth = "1";
		AppPreferences.getInstance(host.app).saveAccount(me);
		host.push.register("peer");
		List<String> signals = new ArrayList<>();
		send(117);
		send(118);
		host.until("bye and deny", () -> {
			host.push.take("peer").forEach(m -> signals.add(m.get("signal")));
			return signals.size() == 2;
		});
		Collections.sort(signals);
		assertEquals(Arrays.asList("6", "7"), signals);

		// A connection that drops while a 200 reply's body is read: the request fails with -1.
		List<Integer> member = new ArrayList<>();
		IntentFilter m = new IntentFilter("com.midador.languagematcher.intent.action.CMDREQMEMBER");
		m.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				member.add(i.getIntExtra("rc", 0));
			}
		}, m);
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The 10-second accept timeout fails the test rather than letting it hang.
			cut.setSoTimeout(10000);
			// Points the app's server base URL at this socket for the 125 request.
			System.setProperty("languagematcher.server", "http://127.0.0.1:" + cut.getLocalPort());
			send(125);
			host.step();
			try (Socket s = cut.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
				long length = 0;
				// Reads the request headers up to the blank line, keeping Content-Length, then
				// skips that many body bytes so the whole request has been consumed.
				for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
					if (line.toLowerCase().startsWith("content-length:")) {
						length = Long.parseLong(line.substring(15).trim());
					}
				}
				in.skip(length);
				// Promises 100 bytes but sends only the start of a JSON object, then the try block
				// closes the socket and cuts the body.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"rc\":0,".getBytes("US-ASCII"));
			}
			host.until("the member result", () -> !member.isEmpty());
		}
		// The member request reports rc -1 for the truncated reply.
		assertEquals(Arrays.asList(-1), member);
	}
}
