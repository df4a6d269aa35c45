/*
 * Stands in for the GCM push service (the https endpoint that gcm-server's Sender posts to), which
 * can't be had. A plain in-memory HTTP server on 127.0.0.1 speaking the service's JSON protocol as
 * Sender 1.0.0 uses it: "Authorization: key=..." checked against the app server's svk (401 when
 * wrong), a body with "to" (one id) or "registration_ids" (multicast), and an answer with
 * multicast_id, success, failure, canonical_ids (none) and one result per id (message_id, or
 * error NotRegistered for an unknown id). A push for this
 * install reaches GcmBroadcastReceiver as Android delivers it; a push for another known phone waits
 * in that id's queue for the tests. installHttpsHandler() points Sender's fixed endpoint
 * here.
 */
package com.midador.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.server.Constants;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer implements HttpHandler {
	// JVM-wide, so that the https handler (set once per JVM, whichever class loader set it) finds
	// the server started last.
	private static final String PROPERTY = "languagematcher.push";
	private static final String HANDLER_PROPERTY = "languagematcher.push.handler";
	private static final URI ENDPOINT = URI.create(Constants.GCM_SEND_ENDPOINT);

	/** This install's registration id, as GoogleCloudMessaging gives it; null without a context. */
	public final String installId;
	private final Context context;
	private final AppServer appServer;
	/** The pushes waiting for each known phone other than this install. */
	private final Map<String, List<Map<String, String>>> queues = new HashMap<String, List<Map<String, String>>>();
	private long nextId = 1;
	private HttpServer http;
	public int port;

	private PushServer(Context context, AppServer appServer) throws IOException {
		this.context = context != null ? context.getApplicationContext() : null;
		this.appServer = appServer;
		installId = context != null ? GoogleCloudMessaging.getInstance(context).register() : null;
	}

	/**
	 * Starts the service for this install (context null: no delivery, for a plain JVM), checking
	 * the sender key against appServer.svk, and points the GCM endpoint at it.
	 */
	public static PushServer start(Context context, AppServer appServer) throws IOException {
		PushServer server = new PushServer(context, appServer);
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.port = server.http.getAddress().getPort();
		server.http.createContext(ENDPOINT.getPath(), server);
		server.http.start();
		installHttpsHandler();
		System.setProperty(PROPERTY, "http://127.0.0.1:" + server.port);
		return server;
	}

	public void stop() {
		System.clearProperty(PROPERTY);
		http.stop(0);
	}

	/**
	 * Sends https connections for the GCM endpoint's host to the server started last (same path);
	 * any other https host gets an IOException. The factory can be set once per JVM: later calls
	 * do nothing.
	 */
	public static synchronized void installHttpsHandler() {
		if (System.getProperty(HANDLER_PROPERTY) != null) return;
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			public URLStreamHandler createURLStreamHandler(String protocol) {
				if (!"https".equals(protocol)) return null;
				return new URLStreamHandler() {
					protected URLConnection openConnection(URL u) throws IOException {
						String base = System.getProperty(PROPERTY);
						if (base == null || !ENDPOINT.getHost().equals(u.getHost())) {
							throw new IOException("https is served here for the GCM endpoint only");
						}
						return new URL(base + u.getFile()).openConnection();
					}
				};
			}
		});
		System.setProperty(HANDLER_PROPERTY, "1");
	}

	/** Makes regId a known phone: pushes to it are answered with a message id and queued. */
	public synchronized void register(String regId) {
		if (!queues.containsKey(regId)) queues.put(regId, new ArrayList<Map<String, String>>());
	}

	/** Takes the pushes queued for regId (data keys, and collapse_key when set), oldest first. */
	public synchronized List<Map<String, String>> take(String regId) {
		List<Map<String, String>> list = queues.get(regId);
		if (list == null) return new ArrayList<Map<String, String>>();
		queues.put(regId, new ArrayList<Map<String, String>>());
		return list;
	}

	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String type = "application/json; charset=UTF-8";
		String body;
		if (!("key=" + appServer.svk).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			code = 401;
			type = "text/html; charset=UTF-8";
			body = "<HTML><HEAD><TITLE>Unauthorized</TITLE></HEAD><BODY><H1>Unauthorized</H1>"
					+ "<H2>Error 401</H2></BODY></HTML>";
		} else {
			try {
				body = answer(new JSONObject(AppServer.readAll(exchange.getRequestBody()))).toString();
			} catch (JSONException e) {
				code = 400;
				type = "text/plain; charset=UTF-8";
				body = "JSON_PARSING_ERROR";
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized JSONObject answer(JSONObject request) throws JSONException {
		JSONArray ids = request.optJSONArray("registration_ids");
		if (ids == null) {
			ids = new JSONArray().put(request.getString("to"));
		}
		Map<String, String> extras = new HashMap<String, String>();
		JSONObject data = request.optJSONObject("data");
		if (data != null) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				extras.put(key, data.getString(key));
			}
		}
		if (request.has("collapse_key")) {
			extras.put("collapse_key", request.getString("collapse_key"));
		}
		JSONArray results = new JSONArray();
		int success = 0, failure = 0;
		for (int i = 0; i < ids.length(); i++) {
			String id = ids.isNull(i) ? null : ids.getString(i);
			JSONObject result = new JSONObject();
			if (id != null && (id.equals(installId) || queues.containsKey(id))) {
				result.put("message_id", "0:" + System.currentTimeMillis() + "%" + Long.toHexString(nextId++));
				success++;
				if (id.equals(installId)) {
					deliver(extras);
				} else {
					queues.get(id).add(new HashMap<String, String>(extras));
				}
			} else {
				result.put("error", "NotRegistered");
				failure++;
			}
			results.put(result);
		}
		JSONObject answer = new JSONObject();
		answer.put("multicast_id", System.currentTimeMillis() * 1000 + nextId++);
		answer.put("success", success);
		answer.put("failure", failure);
		answer.put("canonical_ids", 0);
		answer.put("results", results);
		return answer;
	}

	// As Android delivers a GCM message: a broadcast to the app's package with the data as extras
	// and collapse_key when set. "from" (the sender id, a hidden string) is left out: nothing reads
	// it, and a printed extras bundle would show it.
	private void deliver(Map<String, String> extras) {
		final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		for (Map.Entry<String, String> e : extras.entrySet()) {
			intent.putExtra(e.getKey(), e.getValue());
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
