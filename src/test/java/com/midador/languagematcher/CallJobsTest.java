package com.midador.languagematcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Sender;
import com.midador.core.AppUtils;
import com.midador.core.CallRow;
import com.midador.server.AppServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * Calls between this phone and bob's. The test plays bob's phone: it reads what
 * this phone pushed to bob (PushServer) or sent on the data channel, and answers the same ways.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest extends JobSteps {
	AppServer.Account bob;
	String handle;
	final List<Map<String, String>> bobInbox = new ArrayList<>();
	final List<String> chatInbox = new ArrayList<>();

	/** Ann logged in on the member list; bob is another logged-in member with his own phone. */
	void login() {
		members("ann:us:en:ko");
		bob = host.server.addMember("bob@example.com", "secret2", "KR", 1, 1985, "ko", "en");
		bob.gcmId = "bob-gcm";
		host.push.register(bob.gcmId);
		logIn();
	}

	/** Android time passing: the main looper's clock moves on. */
	void pass(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			host.step();
		}
		host.settle();
	}

	/** Waits while Android time passes as real time does (request threads take real time). */
	void waitFor(String what, BooleanSupplier condition) {
		long[] last = { System.currentTimeMillis() };
		host.until(what, () -> {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last[0]));
			last[0] = now;
			return condition.getAsBoolean();
		});
	}

	void see(int id, String shown) {
		waitFor(shown, () -> shown.equals(text(id)));
	}

	/** A push from bob's phone to this one, through gcm-server's Sender and the push service. */
	void push(String... kv) throws Exception {
		Message.Builder m = new Message.Builder();
		for (int i = 0; i < kv.length; i += 2) {
			m.addData(kv[i], kv[i + 1]);
		}
		assertNotNull(new Sender(host.server.svk).send(m.build(), host.push.installId, 1).getMessageId());
		host.settle();
	}

	/** Bob's signal by push (signal 8): [{type, ses_handle, more...}]. */
	void signalBob(String type, String... kv) throws Exception {
		push("signal", "8", "ses_handle", handle, "data", new JSONArray().put(signal(type, kv)).toString());
	}

	JSONObject signal(String type, String... kv) throws Exception {
		JSONObject o = new JSONObject().put("type", type).put("ses_handle", handle);
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i], kv[i + 1]);
		}
		return o;
	}

	/** Bob's phone's next push, waited for. */
	Map<String, String> bobGets() {
		waitFor("a push to bob", () -> bobInbox.addAll(host.push.take(bob.gcmId)) || !bobInbox.isEmpty());
		return bobInbox.remove(0);
	}

	/** The one signal in the next signal 8 push to bob. */
	JSONObject bobGetsSignal() throws Exception {
		Map<String, String> push = bobGets();
		assertEquals("8", push.get("signal"));
		return one(push.get("data"));
	}

	JSONObject one(String array) throws Exception {
		JSONArray a = new JSONArray(array);
		assertEquals(1, a.length());
		assertEquals(handle, a.getJSONObject(0).getString("ses_handle"));
		return a.getJSONObject(0);
	}

	/** Bob's signal over the data channel: a type 1 packet (1, length low byte first, text). */
	void sendOnChannel(String type, String... kv) throws Exception {
		byte[] text = new JSONArray().put(signal(type, kv)).toString().getBytes("UTF-8");
		byte[] packet = new byte[3 + text.length];
		packet[0] = 1;
		packet[1] = (byte) text.length;
		packet[2] = (byte) (text.length >> 8);
		System.arraycopy(text, 0, packet, 3, text.length);
		assertTrue(DataChannel.deliver(packet));
		host.settle();
	}

	/** The one signal in this phone's next data channel packet. */
	JSONObject sentOnChannel() throws Exception {
		waitFor("a data channel packet", () -> !DataChannel.SENT.isEmpty());
		byte[] p = DataChannel.SENT.remove(0);
		assertEquals(1, p[0]);
		return one(new String(p, 3, p.length - 3, "UTF-8"));
	}

	void openBob() {
		ListView lv = (ListView) host.find(R.id.lv_member);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if ("bob".equals(((CallRow) lv.getAdapter().getItem(i)).screenName)) {
				host.clickItem(lv, i);
				host.top(BTRtcActivity.class);
				return;
			}
		}
		fail("bob not listed\n" + host.describe());
	}

	/** Calls bob from his profile; bob's phone answers; connected, the talk timer running. */
	void callBobAnswered() throws Exception {
		login();
		openBob();
		bob.greeting = "Hola"; // changed since the list was loaded: initiate's ru_row brings it
		host.click(R.id.layout_call);
		see(R.id.tv_status, "Calling… 01:30");
		assertEquals("bob@example.com", host.server.lastParams(AppServer.INITIATE).get("rui"));
		assertEquals("Hola", text(R.id.tv_greeting));
		Map<String, String> call = bobGets();
		assertEquals("1", call.get("signal"));
		assertEquals("bob@example.com", AppUtils.decodePrefixedString(call.get("callto")));
		assertEquals("ann", new JSONObject(call.get("ru_row")).getString("sname"));
		assertEquals(host.push.installId, call.get("rugi"));
		handle = call.get("ses_handle");
		pass(1000);
		assertEquals("Calling… 01:29", text(R.id.tv_status));

		push("signal", "2", "ses_handle", handle);
		see(R.id.tv_status, "Connecting…");
		signalBob("ready_pc");
		JSONObject offer = bobGetsSignal();
		assertEquals("offer", offer.getString("type"));
		signalBob("answer", "sdp", offer.getString("sdp").replace("offer", "answer"));
		see(R.id.tv_status, "Connected 00:00");
		pass(1000);
		assertEquals("Connected 00:01", text(R.id.tv_status));
	}

	/** The phone state events a screen still listens to. */
	static int listening(android.app.Activity screen) {
		return shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags();
	}

	@Test
	public void outgoingCallAnsweredHungUpAndDenied() throws Exception {
		callBobAnswered();
		BTRtcActivity screen = host.top(BTRtcActivity.class);
		assertEquals(PhoneStateListener.LISTEN_CALL_STATE, listening(screen));
		host.click(R.id.layout_call);
		Map<String, String> bye = bobGets();
		assertEquals("6", bye.get("signal"));
		assertEquals(handle, bye.get("ses_handle"));
		assertEquals("1", bye.get("reason"));
		host.until("the end-call report", () -> host.server.calls.get(0).ended);
		Map<String, String> end = host.server.lastParams(AppServer.END_CALL);
		assertEquals(handle, end.get("ses_handle"));
		assertEquals("mo", end.get("momt"));
		assertEquals("1", end.get("dur"));
		pass(5000);
		assertEquals("Call ended 00:01", text(R.id.tv_status));

		// A second call, which bob's phone declines as BTIncoming does (SessionsEndRequest).
		host.click(R.id.layout_call);
		handle = bobGets().get("ses_handle");
		push("signal", "7", "ses_handles", "[" + handle + "]", "reason", "1",
				"rui", AppUtils.encodeWithPrefix(bob.email));
		see(R.id.tv_status, "Call declined");
		assertFalse(host.server.calls.get(1).accepted);
		pass(5000);
		host.back();
		host.top(MainActivity.class);
		assertEquals(PhoneStateListener.LISTEN_NONE, listening(screen));

		// The call history: one row for bob, of the latest call; a tap opens his profile with both calls.
		host.click(R.id.iv_history);
		ListView history = (ListView) host.find(R.id.lv_history);
		assertEquals(1, history.getAdapter().getCount());
		CallRow row = (CallRow) history.getAdapter().getItem(0);
		assertEquals("bob", row.screenName);
		assertEquals(0, row.kind);
		assertTrue("not answered", row.secondTs <= 0);
		host.clickItem(history, 0);
		host.top(BTRtcActivity.class);
		host.click(R.id.iv_flip);
		assertEquals(2, ((ListView) host.find(R.id.lv_list)).getAdapter().getCount());

		// A third call while bob is in another call: the server says busy (-101, ses_status 2).
		bob.status = 2;
		host.click(R.id.layout_call);
		see(R.id.tv_status, "Call cancelled");
		assertEquals(host.app.getString(R.string.remote_busy), text(R.id.tv_reason));
	}

	/** Bob's phone calls this one as CallRequest does (signal 1); BTIncoming rings and lists it. */
	void bobCalls(String h) throws Exception {
		handle = h;
		JSONObject ruRow = new JSONObject().put("id", bob.email).put("sname", "bob").put("country", "KR")
				.put("sex", 1).put("yob", 1985).put("greeting", "hi").put("latest_ts", "1").put("status", 1)
				.put("nls", new JSONArray().put("ko")).put("tls", new JSONArray().put("en"));
		push("signal", "1", "callto", AppUtils.encodeWithPrefix("ann@example.com"), "ses_handle", h,
				"rugi", bob.gcmId, "ru_row", ruRow.toString(), "bearer", "0");
		waitFor("the incoming call screen", () -> host.top() instanceof BTIncoming);
		ListView lv = (ListView) host.find(R.id.lv_list);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("bob", ((CallRow) lv.getAdapter().getItem(0)).screenName);
	}

	/** Whether the incoming call screen's ringtone plays. */
	boolean ringing(BTIncoming screen) throws Exception {
		Field f = BTIncoming.class.getDeclaredField("ringtone");
		f.setAccessible(true);
		return ((Ringtone) f.get(screen)).isPlaying();
	}

	@Test
	public void incomingCallDeclinedThenAnswered() throws Exception {
		login();
		// The first call after login is declined: the end goes to bob's phone.
		bobCalls("1001_1");
		BTIncoming ringer = host.top(BTIncoming.class);
		assertTrue(ringing(ringer));
		host.click(R.id.tv_close);
		host.top(MainActivity.class);
		assertFalse(ringing(ringer));
		Map<String, String> end = bobGets();
		assertEquals("7", end.get("signal"));
		assertEquals("[1001_1]", end.get("ses_handles"));
		assertEquals("1", end.get("reason"));
		assertEquals("ann@example.com", AppUtils.decodePrefixedString(end.get("rui")));

		bobCalls("1001_2");
		ListView lv = (ListView) host.find(R.id.lv_list);
		android.view.View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("hi", ((TextView) row.findViewById(R.id.tv_greeting)).getText().toString());
		ringer = host.top(BTIncoming.class);
		row.findViewById(R.id.tv_answer).performClick();
		host.settle();
		host.top(BTRtcActivity.class);
		assertFalse(ringing(ringer));
		assertEquals(PhoneStateListener.LISTEN_NONE, listening(ringer));
		assertEquals("Connecting…", text(R.id.tv_status));
		Map<String, String> answer = bobGets();
		assertEquals("2", answer.get("signal"));
		assertEquals(handle, answer.get("ses_handle"));
		Map<String, String> accept = host.server.lastParams(AppServer.ACCEPT);
		assertEquals(handle, accept.get("ses_handle"));
		assertEquals(bob.email, accept.get("rui"));
		assertEquals("ready_pc", bobGetsSignal().getString("type"));
		signalBob("offer", "sdp", "v=0\r\ns=offer\r\nm=audio 9 RTP/SAVPF 111\r\n");
		assertEquals("answer", bobGetsSignal().getString("type"));
		PeerConnection.answerReceived();
		see(R.id.tv_status, "Connected 00:00");
		host.click(R.id.layout_call);
		assertEquals("6", bobGets().get("signal"));
		host.until("the end-call report", () -> host.server.lastParams(AppServer.END_CALL) != null);
		assertEquals("mt", host.server.lastParams(AppServer.END_CALL).get("momt"));
	}

	/** channel.html's part: the JavaScript interface the call screen's channel WebView holds. */
	ProxyingMessageHandler page() throws Exception {
		Field f = GAEChannelClient.class.getDeclaredField("webView");
		f.setAccessible(true);
		WebView web = (WebView) f.get(host.top(BTRtcActivity.class).channelClient);
		return (ProxyingMessageHandler) shadowOf(web).getJavascriptInterface("androidMessageHandler");
	}

	/** The one signal in the next chat data this phone posted for bob. */
	JSONObject bobGetsChatData() throws Exception {
		waitFor("chat data for bob", () -> chatInbox.addAll(host.server.takeChatData(bob.email)) || !chatInbox.isEmpty());
		return one(chatInbox.remove(0));
	}

	@Test
	public void outgoingCallThroughTheAppEngineChannel() throws Exception {
		host.server.chToken = "channel-1";
		login();
		openBob();
		host.click(R.id.layout_call);
		ProxyingMessageHandler page = page();
		assertEquals("channel-1", page.getToken());
		page.onOpen();
		Map<String, String> call = bobGets();
		assertEquals("1", call.get("bearer"));
		handle = call.get("ses_handle");
		page.onMessage(new JSONArray().put(signal("accept")).toString());
		see(R.id.tv_status, "Connecting…");
		page.onMessage(new JSONArray().put(signal("ready_pc")).toString());
		JSONObject offer = bobGetsChatData();
		assertEquals("offer", offer.getString("type"));
		page.onMessage(new JSONArray().put(signal("answer", "sdp", offer.getString("sdp").replace("offer", "answer"))).toString());
		see(R.id.tv_status, "Connected 00:00");
	}

	int color(int id) {
		return ((TextView) host.find(id)).getCurrentTextColor();
	}

	@Test
	public void inCallMuteHoldResumeAndTheOtherSidesBye() throws Exception {
		DataChannel.SENT.clear();
		callBobAnswered();
		// A tap on the call's notification while another screen is on top: a new instance, which
		// closes at once and leaves the call as it is.
		BTRtcActivity call = host.top(BTRtcActivity.class);
		Robolectric.buildActivity(BTRtcActivity.class, new Intent(host.app, BTRtcActivity.class)
				.putExtra("from", "notification")).setup().pause().stop().destroy();
		assertSame(call, BTRtcActivity.getActivityRef());

		host.click(R.id.layout_mute);
		assertEquals(0xFF33CCFF, color(R.id.tv_mute));
		host.click(R.id.layout_mute);
		assertEquals(0xFFFFFFFF, color(R.id.tv_mute));

		host.click(R.id.layout_hold);
		assertEquals("hold", sentOnChannel().getString("type"));
		assertEquals("On hold 00:01", text(R.id.tv_status));
		assertEquals(host.app.getString(R.string.you_unhold), text(R.id.tv_status_top));
		assertEquals("60", text(R.id.tv_reason));
		pass(1000);
		assertEquals("59", text(R.id.tv_reason));

		// Resume: a second peer connection, offered over the data channel once bob is ready.
		host.click(R.id.layout_hold);
		assertEquals("unhold", sentOnChannel().getString("type"));
		sendOnChannel("ready_pc");
		pass(100);
		JSONObject offer = sentOnChannel();
		assertEquals("offer", offer.getString("type"));
		sendOnChannel("answer", "sdp", offer.getString("sdp").replace("offer", "answer"));
		pass(1000);
		assertTrue(text(R.id.tv_status).startsWith("Connected 00:0"));
		assertEquals(0xFFFFFFFF, color(R.id.tv_hold));

		// Bob hangs up.
		push("signal", "6", "ses_handle", handle, "reason", "1");
		waitFor("the end", () -> text(R.id.tv_status).startsWith("Call ended 00:0"));
		assertEquals(host.app.getString(R.string.remote_ended), text(R.id.tv_reason));
		host.until("the end-call report", () -> host.server.calls.get(0).ended);
	}

	@Test
	public void anIntentToBTReceiverReachesBTService() throws Exception {
		login();
		host.app.sendBroadcast(new Intent(host.app, BTReceiver.class).putExtra("svc_cmd", 122).putExtra("status", 2));
		host.until("the status request", () -> host.server.account("ann@example.com").status == 2);
	}
}
