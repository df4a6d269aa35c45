/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services; also called
 * under its shrunk name com.google.android.gms.b.a), of which no jar is served here. register gives
 * this install a registration id: a random id made once and kept for the install. getMessageType
 * reads a received push the way GCM marks it. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm-install", Context.MODE_PRIVATE);
		String id = prefs.getString("regid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("regid", id).commit();
		}
		return id;
	}

	/** "gcm" for a message, or the push's own message_type ("send_error", "deleted_messages"). */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
