package com.midador.languagematcher;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.midador.core.AppPreferences;
import com.midador.core.MidadorDbHelper;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;
import com.midador.server.AppServer;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;

/** The steps the job tests share: a person's way through the screens against host.server. */
abstract class JobSteps {
	Host host;

	@Before
	public void start() throws Exception {
		host = new Host();
	}

	@After
	public void close() {
		host.close();
	}

	AppPreferences store() {
		return AppPreferences.getInstance(host.app);
	}

	String s(int id, Object... args) {
		return host.app.getString(id, args);
	}

	String text(int id) {
		return ((TextView) host.find(id)).getText().toString();
	}

	boolean shown(int id) {
		View v = host.find(id);
		return v != null && v.isShown();
	}

	/** Row i of a list as it shows on screen, laid out. */
	View row(ListView list, int i) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 4000);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** True while the top screen shows its progress (a request is out). */
	boolean busy() {
		BaseActivity a = (BaseActivity) host.top();
		return a.progressDialog != null && a.progressDialog.isShowing();
	}

	/** Does the action and runs the host until the request to route n is answered and handled. */
	void request(int n, Runnable action) {
		Map<String, String> before = host.server.lastParams(n);
		action.run();
		host.until("the reply to route " + n, () -> host.server.lastParams(n) != before && !busy());
	}

	/** The number of rows the query finds in the app's database. */
	int rows(Function<MidadorDbHelper, Cursor> query) {
		MidadorDbHelper db = MidadorDbHelper.getInstance(host.app);
		Cursor c = query.apply(db);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** Taps row i of the list the showing dialog holds. */
	void pickRow(int i) {
		host.clickItem((ListView) host.find(R.id.lv_list), i);
	}

	int country(String code) {
		return Arrays.asList(CountryUtils.getCountryCodes(host.app, false)).indexOf(code);
	}

	int language(String code) {
		return Arrays.asList(LanguageUtils.getLanguageCodes(host.app, false)).indexOf(code);
	}

	/** Opens a language check list by its row, ticks these languages' boxes and presses OK. */
	void check(int row, String... codes) {
		host.click(row);
		ListView lv = (ListView) host.find(R.id.lv_list);
		for (String c : codes) {
			lv.getAdapter().getView(language(c), null, lv).findViewById(R.id.cb_select).performClick();
		}
		host.click(R.id.bt_ok);
	}

	/** Adds members to the server, each "name:country:native:target", password "secret1". */
	void members(String... specs) {
		for (String spec : specs) {
			String[] f = spec.split(":");
			host.server.addMember(f[0] + "@example.com", "secret1", f[1], 1, 1990, f[2], f[3]);
		}
	}

	/** Starts the app, logs ann in from the login screen and waits for the member list. */
	void logIn() {
		host.launch();
		host.click(R.id.layout_toggle_sign);
		host.type(R.id.et_email, "ann@example.com");
		host.type(R.id.et_password, "secret1");
		request(AppServer.LOGIN, () -> host.click(R.id.bt_sign));
		host.top(MainActivity.class);
	}

	/** Closes the data-rate notice. */
	void closeNotice() {
		host.click(R.id.bt_close);
	}
}
