/*
 * Stands in for the app's own server (the one AppUtils.buildPath addresses), which can't be had.
 * A plain in-memory HTTP server on 127.0.0.1 for the tests and the start run. start() sets the
 * system property "languagematcher.server" so that AppUtils.buildPath(n) uses it as the base; it
 * learns its routes from AppUtils.buildPath(n) itself and never prints them.
 */
package com.midador.server;

import com.midador.core.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer implements HttpHandler {
	// The buildPath numbers the requests post to.
	public static final int REGISTER = 2, LOGIN = 3, MAIN_LIST = 4, MY_INFO = 5, ACCEPT = 6,
			END_CALL = 7, RATE = 8, CHAT_DATA = 9, UNREGISTER = 10, SET_STATUS = 13,
			RATE_LIST = 14, MEMBER = 15, GROUP_ID = 16, INITIATE = 25;
	private static final int[] ROUTES = { REGISTER, LOGIN, MAIN_LIST, MY_INFO, ACCEPT, END_CALL,
			RATE, CHAT_DATA, UNREGISTER, SET_STATUS, RATE_LIST, MEMBER, GROUP_ID, INITIATE };

	/** One member account, keyed by e-mail; the e-mail is the member id. */
	public static class Account {
		public String email, password, sname, country, greeting = "";
		public int sex, yob;
		public List<String> nls = new ArrayList<String>(), tls = new ArrayList<String>();
		/** 1 logged in, 0 logged out (SetStatus), other values as set. */
		public int status;
		public Integer tzoffset;
		public String latestTs, gcmId, rid, token;
		/** The rates this member gave, by the rated member's e-mail, in order given. */
		public final Map<String, Rate> rates = new LinkedHashMap<String, Rate>();
	}

	public static class Rate {
		public int type, sex = -1, yob = -1;
		public String desc, country, sname;
	}

	/** A call from initiate (or accept) to the end-call report. */
	public static class Call {
		public String caller, callee, handle, momt;
		public boolean accepted, ended;
		public int dur;
	}

	// cdata sent with every reply, each key only when set; svk to a login and a request with svk=1.
	public Integer flags, vc;
	public Long noti;
	public String svk = UUID.randomUUID().toString().replace("-", "");
	/** When set, initiate and accept hand it out as ch_token (bearer 1, the channel). */
	public String chToken;
	public int pageSize = 20;
	public String stunUrl = "stun:127.0.0.1:3478", turnUrl = "turn:127.0.0.1:3478";

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	public final List<Call> calls = new ArrayList<Call>();
	private final Map<String, List<String>> chatData = new HashMap<String, List<String>>();
	private final Map<Integer, Map<String, String>> lastParams = new HashMap<Integer, Map<String, String>>();
	private final Map<String, Integer> routes = new HashMap<String, Integer>();
	private int nextRid = 1000;
	private int failRoute, failRc;
	private String failArg;
	private HttpServer http;
	public int port;

	public static AppServer start() throws IOException {
		AppServer server = new AppServer();
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.port = server.http.getAddress().getPort();
		System.setProperty("languagematcher.server", "http://127.0.0.1:" + server.port);
		for (int n : ROUTES) {
			server.routes.put(URI.create(AppUtils.buildPath(n)).getPath(), n);
		}
		server.http.createContext("/", server);
		server.http.start();
		return server;
	}

	public void stop() {
		System.clearProperty("languagematcher.server");
		http.stop(0);
	}

	/** Adds a logged-in member (status 1) directly; nls and tls are comma-joined codes. */
	public synchronized Account addMember(String email, String password, String country, int sex,
			int yob, String nls, String tls) {
		Account a = newAccount(email, password, country, sex, yob, nls, tls);
		a.sname = email.substring(0, Math.min(16, email.indexOf("@")));
		a.status = 1;
		login(a);
		return a;
	}

	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	/** The next request to route n (0 = any route) is answered with rc and sys_arg. */
	public synchronized void failNext(int n, int rc, String sysArg) {
		failRoute = n;
		failRc = rc;
		failArg = sysArg;
	}

	/** The form fields of the latest request to route n, or null. */
	public synchronized Map<String, String> lastParams(int n) {
		return lastParams.get(n);
	}

	/** Takes the ch_data posted for this member (chat data, and accept with bearer 1). */
	public synchronized List<String> takeChatData(String email) {
		List<String> list = chatData.remove(email);
		return list != null ? list : new ArrayList<String>();
	}

	public void handle(HttpExchange exchange) throws IOException {
		Integer n = routes.get(exchange.getRequestURI().getPath());
		byte[] body;
		int code = 200;
		if (n == null) {
			code = 404;
			body = new byte[0];
		} else {
			Map<String, String> p = parseForm(readAll(exchange.getRequestBody()));
			try {
				body = answer(n, p).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				code = 500;
				body = new byte[0];
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}

	// application/x-www-form-urlencoded, as UrlEncodedFormEntity sends it; a name without "="
	// carries a null value.
	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private synchronized JSONObject answer(int n, Map<String, String> p) throws JSONException {
		lastParams.put(n, p);
		JSONObject r = new JSONObject();
		if (failRc != 0 && (failRoute == 0 || failRoute == n)) {
			r.put("rc", failRc);
			r.put("sys_arg", failArg);
			failRc = 0;
		} else if (n == REGISTER || n == LOGIN || n == UNREGISTER) {
			r.put("rc", auth(n, p, r));
		} else {
			Account me = accountByRid(p.get("rid"));
			if (me == null || !me.token.equals(p.get("token"))) {
				r.put("rc", -9);
			} else {
				r.put("rc", member(n, p, me, r));
			}
		}
		JSONObject cdata = new JSONObject();
		cdata.putOpt("flags", flags);
		cdata.putOpt("vc", vc);
		cdata.putOpt("noti", noti);
		if ("1".equals(p.get("svk")) || n == LOGIN && r.getInt("rc") == 0) {
			cdata.put("svk", svk);
		}
		r.put("cdata", cdata);
		return r;
	}

	private int auth(int n, Map<String, String> p, JSONObject r) throws JSONException {
		String email = p.get("email");
		Account a = email != null ? accounts.get(email) : null;
		if (n == REGISTER) {
			if (a != null) return -3;
			a = newAccount(email, p.get("password"), p.get("country"), toInt(p.get("sex"), 0),
					toInt(p.get("yob"), 0), p.get("nls"), p.get("tls"));
			a.sname = p.get("sname");
			a.tzoffset = toInteger(p.get("tzoffset"));
			return 0;
		}
		if (a == null) return -8;
		if (!a.password.equals(p.get("password"))) return -4;
		if (n == UNREGISTER) {
			accounts.remove(email);
			for (Account other : accounts.values()) {
				other.rates.remove(email);
			}
			return 0;
		}
		login(a);
		a.status = 1;
		if (p.get("gcm_id") != null) a.gcmId = p.get("gcm_id");
		if (p.get("tzoffset") != null) a.tzoffset = toInteger(p.get("tzoffset"));
		r.put("rid", a.rid);
		r.put("tok", a.token);
		r.put("email", a.email);
		r.put("country", a.country);
		r.put("sex", String.valueOf(a.sex));
		r.put("yob", String.valueOf(a.yob));
		r.put("nls", new JSONArray(a.nls));
		r.put("tls", new JSONArray(a.tls));
		r.put("sname", a.sname);
		r.put("greeting", a.greeting);
		// auth_only (a login again while the list is kept) gets no members, only the rated.
		if (!"1".equals(p.get("auth_only"))) putMembers(r, new HashMap<String, String>(), 0);
		putRated(r, a, 0);
		return 0;
	}

	private int member(int n, Map<String, String> p, Account me, JSONObject r) throws JSONException {
		String rui = p.get("rui");
		Account other = rui != null ? accounts.get(rui) : null;
		switch (n) {
		case MAIN_LIST:
			if (p.get("gcm_id") != null) me.gcmId = p.get("gcm_id");
			putMembers(r, p, toInt(p.get("page"), 0));
			return 0;
		case MY_INFO:
			if (p.get("sname") != null) me.sname = p.get("sname");
			if (p.get("greeting") != null) me.greeting = p.get("greeting");
			if (p.get("nls") != null) me.nls = split(p.get("nls"));
			if (p.get("tls") != null) me.tls = split(p.get("tls"));
			return 0;
		case RATE: {
			int type = toInt(p.get("type"), 0);
			me.rates.remove(rui);
			if (type != 0) {
				Rate rate = new Rate();
				rate.type = type;
				rate.desc = p.get("desc");
				rate.country = p.get("country");
				rate.sname = p.get("sname");
				rate.sex = toInt(p.get("sex"), -1);
				rate.yob = toInt(p.get("yob"), -1);
				me.rates.put(rui, rate);
			}
			return 0;
		}
		case RATE_LIST:
			putRated(r, me, toInt(p.get("nr_page"), 0));
			return 0;
		case MEMBER:
			// Without the member, status -1; a logged-out member comes back as status only.
			if (other != null && other.status != 0) {
				r.put("member", user(other));
			}
			r.put("status", other != null ? other.status : -1);
			return 0;
		case SET_STATUS:
			me.status = toInt(p.get("status"), 1);
			me.latestTs = String.valueOf(System.currentTimeMillis());
			return 0;
		case GROUP_ID:
			// A canonical id replaces the member's GCM id; NotRegistered "1" drops it.
			if (other != null) {
				if (p.get("new_gid") != null && p.get("new_gid").length() > 0) {
					other.gcmId = p.get("new_gid");
				} else if ("1".equals(p.get("NotRegistered"))) {
					other.gcmId = null;
				}
			}
			return 0;
		case INITIATE: {
			if (other == null) return -105;
			// The callee's status when not logged in, 0 without a GCM id, 2 while in a call.
			int sesStatus = other.status;
			if (sesStatus == 1 && other.gcmId == null) {
				sesStatus = 0;
			} else if (sesStatus == 1 && openCall(other.email, true) != null) {
				sesStatus = 2;
			}
			if (sesStatus != 1) {
				r.put("ses_status", sesStatus);
				return -101;
			}
			Call call = new Call();
			call.caller = me.email;
			call.callee = other.email;
			calls.add(call);
			r.put("rugi", other.gcmId);
			r.put("my_row", user(me).toString());
			r.put("ru_row", user(other).toString());
			r.put("pc_params", pcParams());
			r.putOpt("ch_token", chToken);
			return 0;
		}
		case ACCEPT: {
			if (other == null) return -105;
			Call call = null;
			for (Call c : calls) {
				if (!c.ended && !c.accepted && c.caller.equals(rui) && c.callee.equals(me.email)) call = c;
			}
			if (call == null) {
				call = new Call();
				call.caller = rui;
				call.callee = me.email;
				calls.add(call);
			}
			call.handle = p.get("ses_handle");
			call.accepted = true;
			if (p.get("ch_data") != null) addChatData(rui, p.get("ch_data"));
			r.put("pc_params", pcParams());
			r.putOpt("ch_token", chToken);
			return 0;
		}
		case END_CALL: {
			String handle = p.get("ses_handle");
			Call call = null;
			for (Call c : calls) {
				if (handle != null && handle.equals(c.handle)) call = c;
			}
			if (call == null) call = openCall(me.email, false);
			if (call != null) {
				if (call.handle == null) call.handle = handle;
				call.ended = true;
				call.dur = toInt(p.get("dur"), 0);
				call.momt = p.get("momt");
			}
			// The app reports "in a call" (status 2) but not its end after a talk: the report does.
			if (me.status == 2) me.status = 1;
			return 0;
		}
		case CHAT_DATA:
			addChatData(rui, p.get("ch_data"));
			return 0;
		}
		return -1;
	}

	private Account newAccount(String email, String password, String country, int sex, int yob,
			String nls, String tls) {
		Account a = new Account();
		a.email = email;
		a.password = password;
		a.country = country;
		a.sex = sex;
		a.yob = yob;
		a.nls = split(nls);
		a.tls = split(tls);
		a.latestTs = String.valueOf(System.currentTimeMillis());
		accounts.put(email, a);
		return a;
	}

	// A login keeps the member's rid and issues a new token, so older sessions get -9.
	private void login(Account a) {
		if (a.rid == null) a.rid = String.valueOf(nextRid++);
		a.token = UUID.randomUUID().toString().replace("-", "");
		a.latestTs = String.valueOf(System.currentTimeMillis());
	}

	private Account accountByRid(String rid) {
		for (Account a : accounts.values()) {
			if (a.rid != null && a.rid.equals(rid)) return a;
		}
		return null;
	}

	// The latest call of this member not yet ended; with acceptedOnly only a call in progress.
	private Call openCall(String email, boolean acceptedOnly) {
		Call open = null;
		for (Call c : calls) {
			if (!c.ended && (c.accepted || !acceptedOnly) && (email.equals(c.caller) || email.equals(c.callee))) {
				open = c;
			}
		}
		return open;
	}

	private void addChatData(String email, String data) {
		List<String> list = chatData.get(email);
		if (list == null) {
			list = new ArrayList<String>();
			chatData.put(email, list);
		}
		list.add(data);
	}

	// Logged-in members matching the filter, latest first, from offset page; next_page is the
	// offset of the next page, 0 when none is left.
	private void putMembers(JSONObject r, Map<String, String> f, int page) throws JSONException {
		List<Account> found = new ArrayList<Account>();
		for (Account a : accounts.values()) {
			if (a.status != 0
					&& (f.get("country") == null || f.get("country").equals(a.country))
					&& (f.get("sex") == null || f.get("sex").equals(String.valueOf(a.sex)))
					&& (f.get("yob") == null || f.get("yob").equals(String.valueOf(a.yob)))
					&& (f.get("nl") == null || a.nls.contains(f.get("nl")))
					&& (f.get("tl") == null || a.tls.contains(f.get("tl")))) {
				found.add(a);
			}
		}
		Collections.sort(found, new Comparator<Account>() {
			public int compare(Account x, Account y) {
				return y.latestTs.compareTo(x.latestTs);
			}
		});
		JSONArray list = new JSONArray();
		for (int i = page; i < found.size() && i < page + pageSize; i++) {
			list.put(user(found.get(i)));
		}
		r.put("list", list);
		r.put("next_page", page + pageSize < found.size() ? page + pageSize : 0);
	}

	// The members this one rated, from offset page; type 1 entries carry the profile details.
	private void putRated(JSONObject r, Account me, int page) throws JSONException {
		List<String> ruis = new ArrayList<String>(me.rates.keySet());
		JSONArray list = new JSONArray();
		for (int i = page; i < ruis.size() && i < page + pageSize; i++) {
			Rate rate = me.rates.get(ruis.get(i));
			Account rated = accounts.get(ruis.get(i));
			JSONObject o = new JSONObject();
			o.put("rui", ruis.get(i));
			o.put("type", rate.type);
			if (rate.type == 1) {
				o.put("country", rated != null ? rated.country : rate.country);
				o.put("sname", rated != null ? rated.sname : rate.sname);
				o.put("sex", rated != null ? rated.sex : rate.sex);
				o.put("yob", rated != null ? rated.yob : rate.yob);
			}
			list.put(o);
		}
		r.put("rated_list", list);
		r.put("nr_page", page + pageSize < ruis.size() ? page + pageSize : 0);
	}

	// A member as AppUtils.parseUser reads it.
	private static JSONObject user(Account a) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", a.email);
		o.put("sname", a.sname);
		o.put("country", a.country);
		o.put("sex", a.sex);
		o.put("yob", a.yob);
		o.put("greeting", a.greeting);
		o.put("latest_ts", a.latestTs);
		o.put("status", a.status);
		o.putOpt("tzoffset", a.tzoffset);
		o.put("nls", new JSONArray(a.nls));
		o.put("tls", new JSONArray(a.tls));
		return o;
	}

	// The peer connection config as BTRtcActivity.parseIceConfig reads it.
	private String pcParams() throws JSONException {
		JSONObject stun = new JSONObject();
		stun.put("url", new JSONArray().put(stunUrl));
		JSONObject turn = new JSONObject();
		turn.put("url", new JSONArray().put(turnUrl));
		JSONObject opt = new JSONObject();
		opt.put("DtlsSrtpKeyAgreement", "true");
		JSONObject o = new JSONObject();
		o.put("stun_servers", new JSONArray().put(stun).toString());
		o.put("turn_servers", new JSONArray().put(turn).toString());
		o.put("t_index", 0);
		o.put("opt_consts", opt.toString());
		return o.toString();
	}

	private static List<String> split(String joined) {
		List<String> list = new ArrayList<String>();
		if (joined != null && joined.length() > 0) {
			list.addAll(Arrays.asList(joined.split(",")));
		}
		return list;
	}

	private static int toInt(String s, int dflt) {
		Integer i = toInteger(s);
		return i != null ? i : dflt;
	}

	private static Integer toInteger(String s) {
		try {
			return s != null ? Integer.valueOf(s.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
