/*
 * Downloads one page of the ratings list, saves each entry into the local rate table and
 * broadcasts the next page number. Unlike most requests it takes rid and token from the intent
 * instead of stored settings. parseRatedList is static and public and needs only the JSON and a
 * database helper. onSuccess calls it for rc 0 and keeps the returned page for fillResultIntent.
 */
package com.midador.request;

import android.content.Context;
import android.content.Intent;

import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.core.RateRecord;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateListRequest extends ServerRequest {
	private int nextPage;

	public RateListRequest(Context context, MidadorDbHelper dbHelper, Intent intent) {
        super(context, dbHelper);
		tag = "ReqRateList";
        url = AppUtils.buildPath(14);
		action = "com.midador.languagematcher.intent.action.CMDREQRATELIST";
		loadFromIntent(intent);
	}

	/**
	 * Returns nr_page, or 0 when it is absent or a JSON error comes before it is read. Entries are
	 * parsed into a list first and written only after the whole array parses, so one bad entry
	 * means nothing from the page is inserted.
	 */
	public static int parseRatedList(JSONObject jsonObj, MidadorDbHelper dbHelper) {
		int nextPage = 0;

		try {
	    	if (!jsonObj.isNull("nr_page")) {
	    		nextPage = jsonObj.getInt("nr_page");
	    	}

	    	if (!jsonObj.isNull("rated_list")) {
	    		JSONArray jsonList = jsonObj.getJSONArray("rated_list");

	    		int ratedCounter = (jsonList != null) ? jsonList.length() : 0;

	    		ArrayList rates = new ArrayList();
	    		for (int i = 0; i < ratedCounter; i++) {
	    			RateRecord rateInfo = new RateRecord();
	    			JSONObject entry = jsonList.getJSONObject(i);

	    			// Every entry needs rui and type; if either is missing, the exception drops
	    			// the whole page.
	    			rateInfo.personId = AppUtils.encodeWithPrefix(entry.getString("rui"));
	    			rateInfo.type = entry.getInt("type");
	    			// Only type 1 entries carry the profile details
	    			if (rateInfo.type == 1) {
		    			rateInfo.country = entry.getString("country");
		    			rateInfo.name = entry.getString("sname");
		    			rateInfo.sex = entry.getInt("sex");
		    			rateInfo.yearOfBirth = entry.getInt("yob");
	    			}
	    			rates.add(rateInfo);
	    		}

	    		Iterator it;
	    		it = rates.iterator();
	    		while (it.hasNext()) {
	    			RateRecord rateInfo = (RateRecord)it.next();
	    			dbHelper.insertRate(rateInfo);
	    		}
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return nextPage;
	}
	
	public void loadFromIntent(Intent intent) {
		addDeviceParams();
		params.add(new BasicNameValuePair("rid", intent.getStringExtra("rid")));
		params.add(new BasicNameValuePair("token", intent.getStringExtra("token")));
		// The page number is sent as text, and 0 when the intent has none.
		params.add(new BasicNameValuePair("nr_page", String.valueOf(intent.getIntExtra("nr_page", 0))));
	}

	@Override
	protected void onSuccess(JSONObject jsonObj) {
		nextPage = parseRatedList(jsonObj, dbHelper);
	}

	@Override
	protected void fillResultIntent(Intent intent) {
		if (resultCode == 0) {
			intent.putExtra("nr_page", nextPage);
		}
	}
}
