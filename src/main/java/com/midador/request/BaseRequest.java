/*
 * Runs a request off the main thread and reports the outcome by broadcast. A subclass sets url,
 * action and params in its constructor. start then arms an optional 30-second timeout and hands
 * the request to a worker thread. executePost sends params as a UTF-8 form POST, and parseResponse
 * reads the JSON rc code, calls the subclass's onSuccess on zero and applies the cdata block after
 * either branch. sendResult broadcasts an intent carrying rc and the subclass's extras. The worker
 * thread, the timeout handler and cancel all share the cancelled flag, and the first sendResult
 * sets it, which the other paths check before sending.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.midador.core.AppPreferences;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.Item;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest {
	protected Context context;
	protected AppPreferences settings;
	protected MidadorDbHelper dbHelper;

	/**
	 * Log tag; parseResponse also compares it with "ReqUnReg" to decide whether a retryable error
	 * clears the auth flag.
	 */
	protected String tag = "";
	protected String action;
	/**
	 * Stays -1 until a response or failure sets it; non-200 HTTP statuses and local codes such as
	 * -202 from the timeout also land here and go out as the rc extra.
	 */
	protected int resultCode = -1;
	/**
	 * Set by cancel, which buildResultIntent also calls; execute, BaseRequestRunner and
	 * TimeoutHandler read it to decide whether a result may still be sent.
	 */
	protected boolean cancelled = false;
	protected String systemArg;
	protected TimeoutHandler timeoutHandler;

	protected String url = null;
	/**
	 * Form fields for the POST, filled with BasicNameValuePair entries by the add*Params helpers
	 * and the subclasses' loadFromIntent, sent in the order added.
	 */
	protected List params = new ArrayList();
    protected DefaultHttpClient httpClient = null;

    protected String androidId;
    protected int versionCode;

	public BaseRequest(Context context, MidadorDbHelper dbHelper) {
        initialize(context, dbHelper, true);
	}

	public BaseRequest(Context context, MidadorDbHelper dbHelper, boolean withTimeout) {
        initialize(context, dbHelper, withTimeout);
	}
	
	/**
	 * Copies the whole stream into memory in 4 KB chunks and decodes it with the platform default
	 * charset; returns null for a null stream or when reading throws.
	 */
	private String readStream(InputStream in) {
		String data = null;
		if (in != null) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				
				int n;
				byte[] buffer = new byte[4096];
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				data = out.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	private void initialize(Context context, MidadorDbHelper dbHelper,
			boolean withTimeout) {
		this.context = context;
		this.settings = AppPreferences.getInstance(context);
		this.dbHelper = dbHelper;
        // Read once per request and sent as device_id by addDeviceParams.
        this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.versionCode = settings.getVersion();

        BasicHttpParams httpParams = new BasicHttpParams();
        // This HttpClient setting bounds, in milliseconds, only the wait for a connection from the
        // connection manager; the 30-second overall limit comes from TimeoutHandler.
        ConnManagerParams.setTimeout(httpParams, 30000L);
		httpClient = new DefaultHttpClient(httpParams);

        // Without the handler, start arms no timeout and cancel only sets the flag.
        if (withTimeout) {
            timeoutHandler = new TimeoutHandler(this);
        }
	}

	private void addTimezone() {
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset is the zone's standard offset in milliseconds without daylight saving, so
        // UTC+2 sends 7200000 and UTC-5 sends -18000000.
        params.add(new BasicNameValuePair("tzoffset", String.valueOf(tz.getRawOffset())));
	}
	
	/**
	 * index holds the HTTP status, -203 for an unknown host, or -1 when a failure comes before a
	 * status is read or a 200 body can't be read. label holds the body only for status 200.
	 */
	protected Item executePost(String url, List parameters) {
		Item result = new Item();
		
		result.index = -1;
		HttpPost request = new HttpPost(url);
		
		try {
			// Setup the url encoded entity
			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
			
			// Execute the request
			HttpResponse response = httpClient.execute(request);
			// Any status, such as 404 or 500, is kept as-is and later copied into resultCode by
			// execute.
			result.index = response.getStatusLine().getStatusCode();
			
			if (result.index == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					result.label = readStream(entity.getContent());
				}
				// readStream gives null for a missing stream or a read error, which turns an OK
				// status into -1 so execute never parses an absent body.
				if (result.label == null) {
					result.index = -1;
				}
			}
		} catch (UnknownHostException e) {
			Log.w(tag, e.toString());
			// A distinct code lets the receiver tell a failed host lookup from other failures,
			// which stay -1.
			result.index = -203;
		} catch (Exception e) {
			Log.w("", e.toString());
		}
		
		return result;
	}
	
	/**
	 * Expects a non-null body; execute calls this only for index 200, and executePost never leaves
	 * a 200 with a null label.
	 */
	protected void parseResponse(String json) {
		JSONObject jsonObj;
		
		try {
			jsonObj = new JSONObject(json);
			// A missing or non-integer rc throws, which ends with resultCode -1 and skips both
			// onSuccess and applyCdata.
			resultCode = jsonObj.getInt("rc");
			if (resultCode == 0) {
				onSuccess(jsonObj);
			} else {
				// For codes AppUtils treats as retryable, auth flag 2 is cleared, except when the
				// request's tag is ReqUnReg.
				if (AppUtils.isRetryableError(resultCode) && !tag.equals("ReqUnReg")) {
					settings.setAuthFlag(2, false);
				}
				// sys_arg is read only on error replies; buildResultIntent adds it to the
				// broadcast when present.
				if (!jsonObj.isNull("sys_arg")) {
					systemArg = jsonObj.getString("sys_arg");
				}
			}
			// Runs for success and error replies alike, so cdata settings are applied even when rc
			// is non-zero.
			applyCdata(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
			resultCode = -1;
		}
	}
	
	protected abstract void onSuccess(JSONObject jsonObj);

	protected abstract boolean checkPreconditions();

	protected abstract void fillResultIntent(Intent intent);

	/**
	 * Each cdata key is optional and handled on its own; a JSONException is logged, stops the keys
	 * after it and leaves resultCode unchanged.
	 */
	protected void applyCdata(JSONObject jsonObj) {
		if ((settings != null) && (jsonObj != null)) {
			try {
		    	if (!jsonObj.isNull("cdata")) {
		    		JSONObject cdata = jsonObj.getJSONObject("cdata");
		    		if (!cdata.isNull("flags")) {
		    			int flags = cdata.getInt("flags");
                        // Only bit value 2 counts: flags 3 or 6 set view flag 256 to true, flags 1
                        // or 4 set it to false.
                        settings.setViewFlag(256, ((flags & 2) == 2));
		    		}
		    		if (!cdata.isNull("vc")) {
		    			settings.setLatestVersion(cdata.getInt("vc"));
		    		}
		    		if (!cdata.isNull("noti")) {
		    			settings.updateNotificationTime(cdata.getLong("noti"));
		    		}
                    if (!cdata.isNull("pk")) {
                        settings.setAccountName(cdata.getString("pk"));
                    }
                    if (!cdata.isNull("svk")) {
                        // svk becomes the sender key, which PushRunner uses for the GCM sender
                        // key.
                        settings.setSenderKey(cdata.getString("svk"));
                    }
                }
			} catch (JSONException e) {
				Log.e("BTRequest", e.toString());
			}
		}
	}

	/**
	 * Returns null when cwn is absent or null, or when any element fails to read, since the list
	 * is assigned only after the loop completes; an empty array gives an empty list.
	 */
	protected ArrayList parseCwnList(JSONObject jsonObj) {
		ArrayList cwnList = null;
		JSONArray listData;
		
    	if (!jsonObj.isNull("cwn")) {
    		try {
				listData = jsonObj.getJSONArray("cwn");
				int counter = (listData != null) ? listData.length() : 0;
				ArrayList numbers = new ArrayList();
				for (int i = 0; i < counter; i++) {
					numbers.add(listData.getString(i));
				}
				cwnList = numbers;
			} catch (JSONException e) {
				Log.w(tag, e.toString());
			}
    	}
    	return cwnList;
	}

	/**
	 * Returns at once; when a timeout is armed it races the worker thread, and the first to call
	 * sendResult sets cancelled, which the other checks before sending.
	 */
	public void start() {
        if (timeoutHandler != null) {
            timeoutHandler.sendEmptyMessageDelayed(TimeoutHandler.MESSAGE_TIMEOUT, 30000L);
        }
		new Thread(new BaseRequestRunner(this)).start();
	}

	/**
	 * Adds the stored credentials as rid and token, then the device fields; requests that post
	 * other credentials call addDeviceParams directly.
	 */
	protected void addSessionParams() {
		params.add(new BasicNameValuePair("rid", settings.getUsername()));
		params.add(new BasicNameValuePair("token", settings.getPassword()));
		addDeviceParams();
	}

	protected void addDeviceParams() {
		addTimezone();
		params.add(new BasicNameValuePair("device_id", androidId));
		params.add(new BasicNameValuePair("vcode", String.valueOf(versionCode)));
	}
	
	/**
	 * Calling cancel first removes the pending timeout and makes later checks of cancelled see the
	 * request as finished; returns null when action is unset, and then sendResult broadcasts
	 * nothing.
	 */
	protected Intent buildResultIntent() {
		Intent result = null;

        cancel(); // Server communication is done
		if (action != null) {
			result = new Intent();
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.setAction(action);
			// Limits the broadcast to receivers in this app's own package.
			result.setPackage(context.getPackageName());

			// Add default or mandatory results
			result.putExtra("rc", resultCode);

			// Add optional result
			if (systemArg != null) {
				result.putExtra("sys_arg", systemArg);
			}
		}
		return result;
	}
	
	/**
	 * rc and sys_arg are added before the subclass's extras, so a subclass putting the same keys
	 * overwrites them.
	 */
	protected void sendResult() {
		Intent intent = buildResultIntent();
		if (intent != null) {
			fillResultIntent(intent);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns true when the caller should broadcast, meaning the request was not cancelled before
	 * or during the POST. A non-200 result copies its code, so 503 becomes rc 503 and an unknown
	 * host rc -203, while a 200 goes to parseResponse.
	 */
	protected boolean execute() {
		boolean doSendResult = false;
		if (!cancelled) {
			if (url == null) {
				// url has to be set by the subclass constructor before the request runs.
				throw new RuntimeException("No Url");
			} else {
				Item result = executePost(url, params);
				// Checked again because the timeout may have fired and sent -202 while the POST
				// was in flight; the late response is then dropped.
				if (!cancelled) {
					if (result.index != HttpStatus.SC_OK) {
						resultCode = result.index;
					} else {
						parseResponse(result.label);
					}
					doSendResult = !cancelled;
				}
			}
		}
		return doSendResult;
	}

    /*
     * Stops the pending timeout and marks the request as cancelled.
     */
	public void cancel() {
		if (timeoutHandler != null) {
			timeoutHandler.removeMessages(TimeoutHandler.MESSAGE_TIMEOUT);
		}
		cancelled = true;
	}
}
