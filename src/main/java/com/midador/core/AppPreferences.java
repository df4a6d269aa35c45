/*
 * Keeps the app's settings, sign-in data, language lists, profile and flag masks in one private
 * SharedPreferences file, behind a single instance created on first use. Most getters read a value
 * from the file on first use and cache it in a field, with -1 or null meaning not loaded yet.
 * Setters update the cached field and write through with a synchronous commit. A few values
 * (latest version, account name, sender key) live only in memory. reset clears the file and
 * returns each preference field to its not-loaded or empty state.
 */
package com.midador.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

	/**
	 * Created by the first getInstance call; later calls return the same object whatever Context
	 * they pass.
	 */
	private static AppPreferences instance;
	
	/**
	 * Static, so it is reassigned whenever a new AppPreferences is constructed, including through
	 * the public constructor.
	 */
	private static SharedPreferences prefs;
	
	public Typeface font;
	
	/**
	 * Decoded user:password text; null means not yet read from the store, while an empty string
	 * means none is saved.
	 */
	private String credentials;
	/**
	 * username and password are split out of the credentials on demand; null means they must be
	 * derived again.
	 */
	private String username;
	private String password = null;
	/**
	 * -1 marks each int or long cache below as not loaded; the stored values behind the bit masks
	 * default to 0.
	 */
	private int authFlags = -1;
	/**
	 * Kept only in memory, like accountName below; reset clears both.
	 */
	private String senderKey;
	private String accountName;
	private String ringtone;
	private ArrayList<String> nativeLanguages = null;
	private ArrayList<String> targetLanguages = null;
	private Profile profile = null;
	private int version = -1;
	/**
	 * Held only in memory: setLatestVersion does not persist it, and reset sets it back to 1.
	 */
	private int latestVersion = 1;
	private int cooldown = -1;
	private long notificationTime = -1;
	private int viewFlags = -1;
	
	public static final AppPreferences getInstance(Context context) {
		initInstance(context);
		return instance;
	}
	
	private static void initInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
	}

	public AppPreferences(Context context) {
		prefs = context.getSharedPreferences("BTPref", Context.MODE_PRIVATE);
		font = Typeface.createFromAsset(context.getAssets(), "fonts/midador.ttf");
	}
	
	/**
	 * Turns JSON array text into a list of its elements as strings, e.g. ["en","fr"] gives [en,
	 * fr]; null or empty input and text that fails to parse both give null.
	 */
	private ArrayList<String> parseLanguages(String listData) {
		ArrayList<String> list = null;
		if (!AppUtils.isNullOrEmpty(listData)) {
			try {
				ArrayList<String> parsed = new ArrayList<String>();
				JSONArray data = new JSONArray(listData);
				int count = data.length();
				for (int i = 0; i < count; i++) {
					parsed.add(data.getString(i));
				}
				// Assigned only after the whole array is read, so a failure part way through
				// yields null rather than a partial list.
				list = parsed;
			}
			catch (JSONException e) {
				Log.e("BTPref", "parse langs : " + e.toString());
			}
		}
		return list; 
	}

	/**
	 * Reads the stored auth bit mask on first use, default 0, and serves the cached value
	 * afterwards.
	 */
	private int loadAuthFlags(int flag) {
		if (authFlags == -1) {
			authFlags = prefs.getInt("authflag", 0);
		}
		return authFlags;
	}

	/**
	 * Same lazy load as loadAuthFlags, for the view flag mask.
	 */
	private int loadViewFlags(int flag) {
		if (viewFlags == -1) {
			viewFlags = prefs.getInt("vflag", 0);
		}
		return viewFlags;
	}

	private long loadNotificationTime() {
		if (notificationTime == -1) {
			notificationTime = prefs.getLong("noti", 0);
		}
		return notificationTime;
	}

	/**
	 * Clears every stored key, then resets the caches so the next getters reread the now empty
	 * file; credentials and password become empty strings, so getCredentials and getPassword
	 * return empty without reading it.
	 */
	public void reset() {
		SharedPreferences.Editor e = prefs.edit();
		e.clear();
		e.commit();
		
		username = null;
		password = "";
		credentials = "";
		viewFlags = -1;
		notificationTime = -1;
		ringtone = null;
		latestVersion = 1;
		version = -1;
		authFlags = -1;
		cooldown = -1;
		profile = null;
		nativeLanguages = null;
		targetLanguages = null;
		accountName = null;
		senderKey = null;
	}

	/**
	 * Type 0 updates the native list under "nls", any other value the target list under "tls"; the
	 * raw JSON text is stored as given, and nothing changes when it does not parse.
	 */
	public void saveLanguages(int languageType, String languageListData) {
		ArrayList<String> list = parseLanguages(languageListData);
		if (list != null) {
			String key;
			if (languageType == 0) {
				nativeLanguages = list;
				key = "nls";
			}
			else {
				targetLanguages = list;
				key = "tls";
			}
		
			SharedPreferences.Editor e = prefs.edit();
			e.putString(key, languageListData);
			e.commit();
		}
	}

	/**
	 * Sets or clears the bits of flag in the auth mask, writing only when they change; e.g. for a
	 * single-bit flag, mask 5 with flag 2 on gives 5^2 = 7, and mask 5 with flag 4 off gives 5^4 =
	 * 1.
	 */
	public void setAuthFlag(int flag, boolean flagOn) {
		authFlags = loadAuthFlags(flag);
		int current = authFlags & flag;
		// && binds tighter than ||: the bits flip when they are off and wanted on, or on and
		// wanted off.
		if (current == 0 && flagOn || current > 0 && !flagOn) {
			authFlags = authFlags ^ flag;

			SharedPreferences.Editor e = prefs.edit();
			e.putInt("authflag", authFlags);
			e.commit();
		}
	}
	
	/**
	 * Keeps only the newest time: an older or equal time leaves the stored value alone, e.g.
	 * stored 1000 and time 500 does nothing.
	 */
	public void updateNotificationTime(long time) {
		notificationTime = loadNotificationTime();
		if (notificationTime < time) {
			notificationTime = time;
			// notifications newer than 30 days set view flag 1
			if (notificationTime + 2592000000L > System.currentTimeMillis()) {
				// Runs before the time is saved; setViewFlag commits its own edit.
				setViewFlag(1, true);
			}
			SharedPreferences.Editor e = prefs.edit();
			e.putLong("noti", notificationTime);
			e.commit();
		}
	}

	/**
	 * Writes the profile as JSON under "cat", then caches the same object, so later changes to its
	 * fields show in getProfile without another save.
	 */
	public void saveProfile(Profile p) {
		JSONObject data = new JSONObject();
		AppUtils.putJson(data, "country", p.country);
		AppUtils.putJson(data, "sex", p.sex);
		AppUtils.putJson(data, "yob", p.yearOfBirth);
		AppUtils.putJson(data, "nl", p.nativeLanguage);
		AppUtils.putJson(data, "tl", p.targetLanguage);
		String value = data.toString();
		SharedPreferences.Editor e = prefs.edit();
		e.putString("cat", value);
		e.commit();
		profile = p;
	}

	/**
	 * Unlike saveProfile, nothing is cached; getAccount parses "pf0" on each call.
	 */
	public void saveAccount(AccountInfo account) {
		JSONObject data = new JSONObject();
		AppUtils.putJson(data, "email", account.email);
		AppUtils.putJson(data, "country", account.country);
		AppUtils.putJson(data, "sex", account.sex);
		AppUtils.putJson(data, "yob", account.yearOfBirth);
		String value = data.toString();
		SharedPreferences.Editor e = prefs.edit();
		e.putString("pf0", value);
		e.commit();
	}

	public void setAccountName(String name) {
		accountName = name;
	}
	
	/**
	 * Clears the cached username and password so they are split again from the new credentials. If
	 * either part is null or empty, an empty string is stored, which getCredentials reads back as
	 * no credentials.
	 */
	public void saveCredentials(String username, String password) {
		String data;
		this.username = null;
		this.password = null;
		if (AppUtils.isNullOrEmpty(username) || AppUtils.isNullOrEmpty(password)) {
			credentials = "";
			data = "";
		}
		else {
			credentials = username + ":" + password;
			data = AppUtils.encodeBase64Xor(credentials);
		}
		SharedPreferences.Editor e = prefs.edit();
		e.putString(AppPreferences.STORE_CREDENTIALS, data);
		e.commit();
	}
	
	/**
	 * True when any bit of flag is set in the mask; e.g. mask 5 and flag 6 give 4, so true.
	 */
	public boolean hasAuthFlag(int flag) {
		authFlags = loadAuthFlags(flag);
		return (authFlags & flag) > 0;
	}

	public String getSenderKey() {
		return senderKey;
	}
	
	/**
	 * An empty stored value falls back to the system default ringtone URI, which is then saved; if
	 * there is none, an empty string is returned.
	 */
	public String getRingtone(Context context) {
		if (ringtone == null) {
			ringtone = prefs.getString("ring", "");
		}
		if (ringtone.length() == 0) {
			Uri defaultRingtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
			if (defaultRingtone != null) {
				setRingtone(defaultRingtone.toString());
			}
		}
		return ringtone;
	}

	/**
	 * Replaces the whole auth mask, committing only when it differs from the current one.
	 */
	public void setAuthFlags(int flags) {
		authFlags = loadAuthFlags(flags);
		if (authFlags != flags) {
			authFlags = flags;

			SharedPreferences.Editor e = prefs.edit();
			e.putInt("authflag", authFlags);
			e.commit();
		}
	}
	
	/**
	 * Same set-or-clear logic as setAuthFlag, on the view mask stored under "vflag".
	 */
	public void setViewFlag(int flag, boolean flagOn) {
		viewFlags = loadViewFlags(flag);
		int current = viewFlags & flag;
		if (current == 0 && flagOn || current > 0 && !flagOn) {
			viewFlags = viewFlags ^ flag;

			SharedPreferences.Editor e = prefs.edit();
			e.putInt("vflag", viewFlags);
			e.commit();
		}
	}
	
	public void setSenderKey(String senderKey) {
		this.senderKey = senderKey;
	}
	
	/**
	 * Returns the cached list for the type (0 native, else target) or loads it from the stored
	 * JSON. A null result from empty or bad data is cached as null, so the next call reads the
	 * store again.
	 */
	public ArrayList<String> getLanguages(int languageType) {
		ArrayList<String> result;
		String key;
		if (languageType == 0) {
			if (nativeLanguages != null) {
				return nativeLanguages;
			}
			else {
				key = "nls";
			}
		}
		else {
			if (targetLanguages != null) {
				return targetLanguages;
			}
			else {
				key = "tls";
			}
		}
		String languageListData = prefs.getString(key, "");
		result = parseLanguages(languageListData);
		if (languageType == 0) {
			nativeLanguages = result;
		}
		else {
			targetLanguages = result;
		}
		
		return result;
	}

	private static final String STORE_SCREEN_NAME = "sname";
	public void setScreenName(String screenName) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString(STORE_SCREEN_NAME, screenName);
		e.commit();
	}
	
	/**
	 * Defaults to true until disableReminder stores false; reset removes the key, making it true
	 * again.
	 */
	public boolean isReminderEnabled() {
		return prefs.getBoolean("drn", true);
	}

	public void disableReminder() {
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("drn", false);
		e.commit();
	}
	
	private static final String STORE_VERSION = "ver";
	/**
	 * getVersion defaults to 1 when nothing is stored.
	 */
	public void setVersion(int version) {
		this.version = version;
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(STORE_VERSION, version);
		e.commit();
	}
	
	public void setGreeting(String greeting) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("grt", greeting);
		e.commit();
	}
	
	private static final String STORE_CREDENTIALS = "CREDS";
	/**
	 * Loads the stored text once and decodes it when not empty; an empty string is kept as is and
	 * means no credentials.
	 */
	public String getCredentials() {
		if (credentials == null) {
			credentials = prefs.getString(STORE_CREDENTIALS, "");
			if (credentials.length() > 0) {
				credentials = AppUtils.decodeBase64String(credentials);
			}
		}
		return credentials;
	}
	
	public void setLatestVersion(int latestVersion) {
		this.latestVersion = latestVersion;
	}
	
	public void setGcmId(String id) {
		SharedPreferences.Editor e = prefs.edit();
		e.putString("gcmid", id);
		e.commit();
	}
	
	/**
	 * Takes the text before the first colon, e.g. "user:pa:ss" gives "user". Credentials made only
	 * of colons split into no parts and give an empty name.
	 */
	public String getUsername() {
		if (username == null) {
			String creds = getCredentials();
			if (AppUtils.isNullOrEmpty(creds)) {
				username = "";
			}
			else {
				String[] credsParts = creds.split(":");
				if (credsParts.length > 0) {
					username = credsParts[0];
				}
				else {
					username = "";
				}
			}
		}
		return username;
	}
	
	/**
	 * Adds delta to the current value, loading it first, and stores the sum; e.g. stored 30 and
	 * delta 15 give 45, while a negative delta lowers it.
	 */
	public void addCooldown(int delta) {
		cooldown = getCooldown() + delta;
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("ctime", cooldown);
		e.commit();
	}
	
	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
		SharedPreferences.Editor e = prefs.edit();
		e.putString("ring", this.ringtone);
		e.commit();
	}
	
	/**
	 * Takes the text after the first colon, e.g. "user:pa:ss" gives "pa:ss"; missing credentials
	 * or no colon give an empty string.
	 */
	public String getPassword() {
		if (password == null) {
			String creds = getCredentials();
			if (creds == null || creds.length() == 0) {
				password = "";
			}
			else {
				// Split at the first colon only: saveCredentials joins the two with one.
				String[] credsParts = creds.split(":", 2);
				if (credsParts.length > 1) {
					password = credsParts[1];
				}
				else {
					password = "";
				}
			}
		}
		return password;
	}
	
	/**
	 * True when any bit of flag is set in the view mask.
	 */
	public boolean hasViewFlag(int flag) {
		viewFlags = loadViewFlags(flag);
		return (viewFlags & flag) > 0;
	}
	
	/**
	 * Reads the "pf0" JSON on each call; no data, bad JSON or a missing key yields a fresh empty
	 * AccountInfo, dropping any fields already read.
	 */
	public AccountInfo getAccount() {
		AccountInfo account;
		String value = prefs.getString("pf0", "");
		if (value.length() > 0) {
			try {
				account = new AccountInfo();
				JSONObject data = new JSONObject(value);
				account.email = data.getString("email");
				account.country = data.getString("country");
				account.sex = data.getString("sex");
				account.yearOfBirth = data.getString("yob");
			}
			catch (JSONException e) {
				Log.e("BTPref", "getProfile : " + e.toString());
				account = new AccountInfo();
			}
		}
		else {
			account = new AccountInfo();
		}
		return account;
	}
	
	public String getScreenName() {
		return prefs.getString(STORE_SCREEN_NAME, "");
	}

	public String getGreeting() {
		return prefs.getString("grt", "");
	}
	
	/**
	 * Returns the cached profile, or parses the "cat" JSON and caches it. Returns null when
	 * nothing is stored; malformed JSON or a missing key throws a RuntimeException wrapping the
	 * JSONException.
	 */
	public Profile getProfile() {
		Profile p;
		if (profile != null) {
			p = profile;
		}
		else {
			String value = prefs.getString("cat", "");
			if (value.length() > 0) {
				try {
					p = new Profile();
					JSONObject data = new JSONObject(value);
					p.country = data.getString("country");
					p.sex = data.getString("sex");
					p.yearOfBirth = data.getString("yob");
					p.nativeLanguage = data.getString("nl");
					p.targetLanguage = data.getString("tl");
					profile = p;
				}
				catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
			else {
				p = null;
			}
		}
		return p;
	}
	
	public int getVersion() {
		if (version == -1) {
			version = prefs.getInt(STORE_VERSION, 1);
		}
		return version;
	}
	
	public int getLatestVersion() {
		return latestVersion;
	}
	
	public String getGcmId() {
		return prefs.getString("gcmid", "");
	}

	/**
	 * Loads the stored cooldown once, default 0.
	 */
	public int getCooldown() {
		if (cooldown == -1) {
			cooldown = prefs.getInt("ctime", 0);
		}
		return cooldown;
	}

}
