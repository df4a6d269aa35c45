/*
 * Checks BTRtcActivity's call rules under Robolectric, with a Host driving the main looper and the
 * stub servers. Before each test, open() stores one person row and builds the activity on it. Each
 * test then drives the activity's session listener, broadcasts, call states or a
 * PeerConnectionClient, and reads back the results: bytes in DataChannel.SENT, started service
 * intents, and the status and reason views. Messages the client posts collect in got. Delays run
 * on the looper's fake clock through idle.
 */
package com.midador.languagematcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.midador.core.CallRow;
import com.midador.core.MidadorDbHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules a call rests on: data channel framing, signal batching, ICE config, hangup reasons. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
	Host host;
	BTRtcActivity a;
	/**
	 * The client's callback adds here while until and texts read it, so a copy-on-write list lets
	 * them iterate while adds may still arrive.
	 */
	final List<Message> got = new CopyOnWriteArrayList<>();

	@Before
	public void open() throws Exception {
		host = new Host();
		// SENT is static, so bytes left by an earlier test would shift the indices read in the
		// framing test.
		DataChannel.SENT.clear();
		CallRow p = new CallRow();
		p.personId = "p1";
		p.screenName = "Ana";
		p.country = "KR";
		p.greeting = p.latestTs = "";
		p.nativeLanguages = "ko";
		p.targetLanguages = "en";
		p.status = 1;
		// The returned row id goes to the activity as the "rowid" extra, which ties the call
		// screen to this person.
		long row = MidadorDbHelper.getInstance(host.app).insertPerson(p, 1);
		a = Robolectric.buildActivity(BTRtcActivity.class, new Intent(host.app, BTRtcActivity.class)
				.putExtra("rowid", row)).setup().get();
	}

	@After
	public void close() {
		host.close();
	}

	/**
	 * Advances the paused main looper by ms of fake time and runs what falls due, so waits such as
	 * the 100 ms flush take no real time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	List<String> texts() {
		List<String> t = new ArrayList<>();
		for (Message m : got) {
			// Only messages with what 1010 carry a received text, as a String in obj; the client's
			// other messages are skipped.
			if (m.what == 1010) {
				t.add((String) m.obj);
			}
		}
		return t;
	}

	/** A peer connection of this activity whose data channel is open. */
	PeerConnectionClient openPeer() {
		PeerConnectionClient c = new PeerConnectionClient(a, 1, "h", true, got::add);
		c.createConnection(new PeerConnectionFactory(), null, null, true);
		assertFalse("sent before the channel opens", c.sendText("early", false));
		c.createOffer();
		idle(0);
		// The connection's own local offer is set as its remote answer, so it talks to itself;
		// idle(1000) gives the data channel time to open.
		c.setRemoteDescription("answer", c.peerConnection.getLocalDescription().description);
		idle(1000);
		return c;
	}

	@Test
	public void dataChannelFramesShortTextAndReassemblesChunks() {
		PeerConnectionClient c = openPeer();
		assertTrue(c.sendText("hello", true));
		String big = "a".repeat(1000) + "b".repeat(1000) + "c".repeat(500);
		assertTrue(c.sendText(big, true));
		// Runs the host until the client has posted two messages with what 1013, so all four
		// packets are in SENT before the copy.
		host.until("chunks sent", () -> got.stream().filter(m -> m.what == 1013).count() == 2);
		List<byte[]> sent = new ArrayList<>(DataChannel.SENT);
		assertEquals(4, sent.size());
		// A short text goes as one packet: 1 header byte, 2 more header bytes, then the 5 bytes of
		// "hello".
		assertEquals(1 + 2 + 5, sent.get(0).length);
		for (int k = 0; k < 3; k++) {
			byte[] chunk = sent.get(k + 1);
			// The 2500 chars split into 1000, 1000 and 500, each behind a 5-byte header. Byte 0 is
			// 2, byte 1 is the chunk index and byte 2 is the chunk count 3.
			assertEquals(k < 2 ? 1005 : 505, chunk.length);
			assertEquals(2, chunk[0]);
			assertEquals(k, chunk[1]);
			assertEquals(3, chunk[2]);
		}

		byte[] c0 = sent.get(1), c1 = sent.get(2), c2 = sent.get(3);
		// in order; chunk 1 with no chunk 0 before it; a gap; a restart mid-message; a packet
		// whose length runs past its end
		for (byte[] b : new byte[][] { sent.get(0), c0, c1, c2, c1, c0, c2, c0, c1, c0, c1, c2,
				{ 1, 50, 0, 'x' } }) {
			assertTrue(DataChannel.deliver(b));
		}
		// deliver accepts every packet, so drops are silent. Traced: hello; c0 c1 c2 gives big; a
		// lone c1 is dropped; c0 c2 skips a chunk and is dropped; c0 c1 is cut off by a new c0,
		// whose c1 c2 gives big; the last packet claims 50 bytes and is dropped.
		assertEquals(List.of("hello", big, big), texts());
	}

	static Message msg(int what, Object obj) {
		Message m = new Message();
		m.what = what;
		m.obj = obj;
		return m;
	}

	/**
	 * The queue batches by the declared length, not by the JSON's real size.
	 */
	static JsonPayload item(int n, int length) throws Exception {
		JsonPayload p = new JsonPayload();
		p.json = new JSONObject().put("type", "candidate").put("n", n);
		p.length = length;
		return p;
	}

	/**
	 * Pops the next service intent the app started, or null when none is left, so the while loops
	 * below drain the queue.
	 */
	Intent nextService() {
		return shadowOf(host.app).getNextStartedService();
	}

	void enqueue(int from, int count) throws Exception {
		for (int n = from; n < from + count; n++) {
			// Even n goes as message 1006 and odd n as 1009; both feed the same signal queue.
			a.sessionListener.onMessage(msg(n % 2 == 0 ? 1006 : 1009, item(n, 1500)));
		}
		// The flush must come exactly 100 ms after the last add: nothing at 99 ms, a push at 100.
		idle(99);
		assertNull("flushed before 100 ms after the last add", nextService());
		idle(1);
	}

	static int count(String array, int first) throws Exception {
		JSONArray items = new JSONArray(array);
		// Checking the first item's n shows which items the batch holds and that their order is
		// kept.
		assertEquals(first, items.getJSONObject(0).getInt("n"));
		return items.length();
	}

	@Test
	public void signalQueueBatchesBelow4000AndWaitsForEachReply() throws Exception {
		a.callSession.sessionHandle = "h";
		a.callSession.remoteReady = true;
		a.callState = new OfferingPc1State(a);
		// Drops intents started during setup, so the next one read is the flush.
		while (nextService() != null) {
		}
		enqueue(0, 3);
		Intent push = nextService();
		assertEquals(114, push.getIntExtra("svc_cmd", 0));
		// 1500 + 1 + 1500 = 3001 is below 4000. A third item would make 4502, so n2 waits.
		assertEquals("1500+1+1500 fits, a third does not", 2, count(push.getStringExtra("data"), 0));
		a.sendMessage(1012);
		idle(0);
		// Only one push is in flight. The CMDREQPUSHSDP reply for handle "h" with rc 0 releases
		// n2.
		assertNull("nothing more until the reply", nextService());
		a.sendBroadcast(new Intent("com.midador.languagematcher.intent.action.CMDREQPUSHSDP")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra("ses_handle", "h").putExtra("rc", 0));
		idle(100);
		assertEquals(1, count(nextService().getStringExtra("data"), 2));
		// This reply reaches the state directly as command 114 with rc 0, which clears the wait
		// for the next flush.
		a.callState.handleCommand(114, new Intent().putExtra("rc", 0));
		a.sessionListener.onMessage(msg(1006, item(9, 4000)));
		idle(100);
		assertEquals("an item of 4000 goes alone", 1, count(nextService().getStringExtra("data"), 9));

		a.callSession.bearer = 1;
		a.callState.handleCommand(114, new Intent().putExtra("rc", 0));
		// With bearer 1, the flush goes out as command 113 in ch_data and carries all three items.
		enqueue(3, 3);
		Intent channel = nextService();
		assertEquals(113, channel.getIntExtra("svc_cmd", 0));
		assertEquals("the channel takes all", 3, count(channel.getStringExtra("ch_data"), 3));
	}

	List<String> ice() {
		List<String> s = new ArrayList<>();
		for (Object o : a.callSession.iceServers) {
			PeerConnection.IceServer i = (PeerConnection.IceServer) o;
			s.add(i.uri + " " + i.username + " " + i.password);
		}
		return s;
	}

	@Test
	public void iceConfigPutsStunFirstAndTurnUpToTIndex() throws Exception {
		String turn = "[{\"url\":[\"turn:t0\"],\"username\":\"u\",\"credential\":\"c\"},"
				+ "{\"url\":[\"turn:t1\"]},{\"url\":[\"turn:t2\"]}]";
		a.parseIceConfig(new JSONObject().put("stun_servers", "[{\"url\":[\"stun:s1\",\"stun:s2\"]}]")
				.put("turn_servers", turn).put("t_index", 1)
				.put("opt_consts", "{\"DtlsSrtpKeyAgreement\":\"true\"}").toString());
		// Each stun url becomes a server with an empty user and password. Turn entries run from 0
		// through t_index, so with t_index 1, t2 is dropped.
		assertEquals(List.of("stun:s1  ", "stun:s2  ", "turn:t0 u c", "turn:t1  "), ice());
		ConstraintPair opt = (ConstraintPair) a.callSession.optionalConstraints.get(0);
		assertEquals("DtlsSrtpKeyAgreement=true", opt.key + "=" + opt.value);

		// A fresh session keeps the first parse's lists from carrying over.
		a.callSession = new CallSession();
		a.parseIceConfig(new JSONObject().put("turn_servers", turn).toString());
		assertEquals(List.of("turn:t0 u c"), ice());
		// With neither stun_servers nor t_index given, only turn entry 0 is kept; without
		// opt_consts the constraints stay null.
		assertNull(a.callSession.optionalConstraints);
	}

	/** Hangs up the call in state s with this reason; returns what the status lines show. */
	String end(CallState s, Runnable how) {
		a.callSession.sessionHandle = "h";
		a.callSession.remoteGcmId = "g";
		a.callState = s;
		how.run();
		idle(0);
		return a.statusText.getText() + (a.reasonText.getVisibility() == View.VISIBLE ? " / " + a.reasonText.getText() : "");
	}

	Intent bye(String action, String key, String value) {
		return new Intent("com.midador.languagematcher.intent.action." + action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(key, value);
	}

	@Test
	public void hangupReasonsShowAndSendByCode() throws Exception {
		while (nextService() != null) {
		}
		CallState connected = new ConnectedState(a);
		// A local hangup shows only the ended line; the reason view stays hidden.
		assertEquals(a.getString(R.string.ended_x, "00:00"), end(connected, () -> connected.hangup(1)));
		Intent terminate = nextService();
		assertEquals(117, terminate.getIntExtra("svc_cmd", 0));
		assertEquals(1, terminate.getIntExtra("reason", 0));
		// The remote gcm id set in end goes out as "rugi".
		assertEquals("g", terminate.getStringExtra("rugi"));
		// The repeated hangup returns true but starts no service.
		assertTrue("a second hangup does nothing", connected.hangup(4));
		assertNull(nextService());

		String ended = a.getString(R.string.ended_x, "00:00") + " / ";
		assertEquals(ended + a.getString(R.string.remote_ended), end(new ConnectedState(a),
				() -> a.sessionListener.onMessage(msg(1010, "[{\"type\":\"bye\",\"reason\":1,\"ses_handle\":\"h\"}]"))));
		assertNull("no bye back to a bye", nextService());
		assertEquals(ended + a.getString(R.string.timeout_onhold), end(new ConnectedState(a),
				() -> a.sendBroadcast(bye("SIGNALBYESS", "reason", "15").putExtra("ses_handle", "h"))));
		// Drops any intents left by the last hangup, so the no-network check sees only its own.
		while (nextService() != null) {
		}

		assertEquals(a.getString(R.string.connecting_failed) + " / " + a.getString(R.string.no_network),
				end(new OfferingPc1State(a), () -> a.callState.hangup(2)));
		assertNull("no network: nothing sent", nextService());

		// a deny before the peer connection is ready waits for message 13
		CallState calling = new CallingState(a, null);
		// Reason "3" is not shown while pc1 is missing. Once pc1 exists, message 13 shows the
		// cancelled line with remote_busy.
		String before = end(calling, () -> a.sendBroadcast(bye("CMDSIGNALDENY", "ses_handles", "[\"h\"]").putExtra("reason", "3")));
		assertFalse(before.contains(a.getString(R.string.remote_busy)));
		a.callSession.pc1 = new PeerConnectionClient(a, 1, "h", true, a.sessionListener);
		a.callSession.pc1.createConnection(new PeerConnectionFactory(), null, null, true);
		assertEquals(a.getString(R.string.calling_cancelled) + " / " + a.getString(R.string.remote_busy),
				end(calling, () -> a.sendMessage(13)));
	}
}
