/*
 * Shows and edits the signed-in user's profile. loadProfile fills the views from the stored
 * account and keeps a snapshot of the screen name, greeting and native and target language lists.
 * When OK is tapped, validateAndCollectChanges compares the form with that snapshot and builds a
 * bitmask, and submitChanges sends only the flagged fields to BTService as command 121. Account
 * removal goes through a dialog and command 116. The receiver registered in onCreate listens for
 * the update and unregister actions, and handleUpdateResult and handleRemoveResult read the rc
 * extra of each reply, finishing with result 2 after a saved update or result 1 after the account
 * is wiped.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midador.adapters.LanguageCheckAdapter;
import com.midador.core.AccountInfo;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;

import java.util.ArrayList;

public class BTMyInfoActivity extends BaseActivity {

	/**
	 * Set by loadProfile only when credentials exist and null otherwise; showRemoveAccountDialog
	 * checks for null before prefilling the email.
	 */
	private AccountInfo userProfile;
	/**
	 * Current values: loadProfile sets them from the store, and validateAndCollectChanges
	 * overwrites them with the trimmed text of the edit fields.
	 */
	private String	mScreenName, mGreeting;
	ArrayList<String>	mNativeLanguages, mTargetLanguages;
	/**
	 * Values captured in loadProfile. validateAndCollectChanges compares the current fields
	 * against them to decide which mask bits to set.
	 */
	private String	 screenNameOld, greetingOld;
	private ArrayList<String> mNativeLanguagesOld, mTargetLanguagesOld;

	/**
	 * Shows the joined language names, or "----" when the joined string is null or empty.
	 */
	void setLangLabel(int viewId, ArrayList<String> langs) {
		TextView tvLangLabel = (TextView) findViewById(viewId);
		String langNames = LanguageUtils.joinLanguageNames(getApplicationContext(), langs);
		if (AppUtils.isNullOrEmpty(langNames)) {
			tvLangLabel.setText("----");
		} else {
			tvLangLabel.setText(langNames);
		}
	}

	/**
	 * A missing rc defaults to -1, which no case matches, so it ends in the generic toast. rc 0
	 * wipes the account and finishes.
	 */
	void handleRemoveResult(Intent in) {
		hideProgress();
		int rc = in.getIntExtra("rc" , -1);
		if (rc == 0) {
			Toast.makeText(getApplicationContext(), R.string.account_removed , Toast.LENGTH_LONG).show();
			clearAccountAndFinish();
			return;
		}
		// -1 means there is no specific message, so the raw code goes to AppUtils.showToast.
		int statId = -1;
		switch (rc) {
		case -8:
			statId = R.string.auth_no_user;
			break;
		case -4:
			statId = R.string.auth_wrong_password;
			break;
		case -2:
			statId = R.string.auth_wrong_email;
			break;
		case -15:
			statId = R.string.auth_not_verified_yet_unreg;
			break;
		// -12 shows its message and also wipes the local account and finishes, like a successful
		// removal.
		case -12:
			statId = R.string.auth_unregistered_reg;
			clearAccountAndFinish();
			break;
		}
		if (statId > -1) {
			Toast.makeText(getApplicationContext(), statId, Toast.LENGTH_LONG).show();
		} else {
			AppUtils.showToast(getApplicationContext(), rc);
		}
	}

	/**
	 * Bit 1 sends the screen name, 2 the greeting, 4 the native languages and 8 the target
	 * languages. For example, mask 5 sends only sname and nls. Returns false without starting the
	 * service when checkLogin fails; the result handlers hide the progress shown here.
	 */
	private boolean submitChanges(int bitmask) {
		boolean res = true;
		if (!checkLogin(true, true)) {
			res = false;
		} else {
			Intent in = new Intent(getApplicationContext(), BTService.class);
			in.putExtra("svc_cmd" , 121);
			if ((bitmask & 1) == 1) {
				in.putExtra("sname" , mScreenName);
			}
			if ((bitmask & 2) == 2) {
				in.putExtra("greeting" , mGreeting);
			}
			if ((bitmask & 4) == 4) {
				in.putExtra("nls" , mNativeLanguages);
			}
			if ((bitmask & 8) == 8) {
				in.putExtra("tls" , mTargetLanguages);
			}
			startService(in);
			showProgress();
		}
		return res;
	}

	/**
	 * On rc 0 it returns result 2 to the caller and finishes. Any other code goes first to
	 * handleError with the sys_arg extra, and the generic toast appears only when handleError
	 * returns false.
	 */
	final void handleUpdateResult(Intent in) {
		hideProgress();
		int rc = in.getIntExtra("rc" , -1);
		if (rc == 0) {
			Toast.makeText(getApplicationContext(), R.string.completed , Toast.LENGTH_SHORT).show();
			Intent out = new Intent();
			out.putExtra("result" , 2);
			setResult(Activity.RESULT_OK , out);
			finish();
			return;
		}
		if (!handleError(rc, in.getStringExtra("sys_arg"))) {
			AppUtils.showToast(getApplicationContext(), rc);
		}
	}

	/**
	 * One receiver covers both the unregister and the profile-update reply actions.
	 */
	private void registerCommandReceiver() {
		authReceiver = new ActionReceiver(this);
		IntentFilter filter = new IntentFilter(
				"com.midador.languagematcher.intent.action.CMDREQUNREG");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQMYINFO");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerAuthReceiver(filter);
	}

	/**
	 * Returns false and sends nothing when no network is available; otherwise it asks BTService to
	 * unregister the given credentials.
	 */
	boolean requestRemoveAccount(String email, String passwd) {
		boolean  res = true;
		if (!isNetworkAvailable(true)) {
			res = false;
		} else {
			Intent in = new Intent(getApplicationContext(), BTService.class);
			in.putExtra("svc_cmd" , 116);
			in.putExtra("email" , email);
			in.putExtra("password" , passwd);
			startService(in);
			showProgress();
		}
		return res;
	}

	/**
	 * Prefills the email from the loaded profile and makes the lost-password text clickable
	 * through LinkMovementMethod. OK hands both fields to PasswordChangeClickListener, and Cancel
	 * goes to MyInfoCancelListener.
	 */
	private void showRemoveAccountDialog(int titleRid, int messageRid) {
		View view = inflateLayout(R.layout.dlg_rm_account, R.id.dlg_rm_account);
		final EditText etEmail = (EditText) view.findViewById(R.id.et_email);
		final EditText etPassword = (EditText) view.findViewById(R.id.et_password);
		TextView tvLostPassword = (TextView)view.findViewById(R.id.tv_lost_password);
		tvLostPassword.setMovementMethod(LinkMovementMethod.getInstance());

		if (userProfile != null && !AppUtils.isNullOrEmpty(userProfile.email)) {
			etEmail.setText(userProfile.email);
		}

		Button btOK = (Button) view.findViewById(R.id.bt_ok);
		btOK.setOnClickListener(new PasswordChangeClickListener(this, etEmail, etPassword));
		Button btCancel = (Button) view.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(new MyInfoCancelListener(this));
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Lists every language code, with entries from langs checked, and scrolls to the first checked
	 * row if there is one. The OK listener receives the title id together with the adapter.
	 */
	private void showLanguagePicker(int titleId, ArrayList<String> langs) {
		View view = inflateLayout(R.layout.dlg_multicheck_list, R.id.dlg_multicheck_list);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(titleId);
		ListView lvLanguages = (ListView) view.findViewById(R.id.lv_list);
		String[] languages = LanguageUtils.getLanguageCodes(getApplicationContext(), false);
		LanguageCheckAdapter adapter = new LanguageCheckAdapter(languages , langs, 
				new MyInfoLookupListener(this));
		lvLanguages.setAdapter(adapter);
		int selected = adapter.firstCheckedIndex();
		if (selected > -1) {
			lvLanguages.setSelection(selected);
		}

		Button btOK = (Button) view.findViewById(R.id.bt_ok);
		btOK.setOnClickListener(new LanguageOptionClickListener(this, titleId, adapter));
		Button btCancel = (Button) view.findViewById(R.id.bt_cancel);
		btCancel.setOnClickListener(new MyInfoDismissListener(this));
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * With empty credentials it hides the OK button and the profile sections and sets none of the
	 * fields, so hasLanguages stays false.
	 */
	private void loadProfile() {
		final String credentials = store.getCredentials();
		if (credentials.length() == 0) {
			final ImageView	iv_ok = (ImageView) findViewById(R.id.iv_ok);
			iv_ok.setVisibility(View.GONE);
			
			final LinearLayout	other_settings = (LinearLayout) findViewById(R.id.layout_my_infos);
			other_settings.setVisibility(View.GONE);
			final RelativeLayout layout_person = (RelativeLayout) findViewById(R.id.layout_person);
			layout_person.setVisibility(View.GONE);
			
		} else {
			userProfile = store.getAccount();
			if (!AppUtils.isNullOrEmpty(userProfile.email)) {
				TextView tvEmail = (TextView) findViewById(R.id.tv_email);
				tvEmail.setText(userProfile.email);
			}
			if (!AppUtils.isNullOrEmpty(userProfile.country)) {
				ImageView ivFlag = (ImageView) findViewById(R.id.iv_flag);
				int flag = CountryUtils.getCountryFlag(getApplicationContext(), userProfile.country);
				ivFlag.setImageResource(flag);
			}
			if (!AppUtils.isNullOrEmpty(userProfile.yearOfBirth)) {
				// Uses only the year, so the age does not account for whether the birthday has
				// passed yet this year.
				int age = AppUtils.currentYear() - Integer.valueOf(userProfile.yearOfBirth);
				TextView tv_age = (TextView) findViewById(R.id.tv_age);
				tv_age.setText(String.valueOf(age));
			}
			if (!AppUtils.isNullOrEmpty(userProfile.sex)) {
				RelativeLayout layout_person = (RelativeLayout) findViewById(R.id.layout_person);
				// Sex "0" gets one background color, and any other non-empty value gets the other.
				if("0".equals(userProfile.sex) )
					layout_person.setBackgroundColor( 0xFFFFC0CB );				
				else
					layout_person.setBackgroundColor( 0xFF87CEEB );											
			}
			

			// Current and snapshot values start out equal, so submitting an unedited form yields
			// mask 0.
			screenNameOld = mScreenName = store.getScreenName();
			greetingOld = mGreeting = store.getGreeting();
			mNativeLanguagesOld = mNativeLanguages = store.getLanguages(0);
			mTargetLanguagesOld = mTargetLanguages = store.getLanguages(1);

			if (!AppUtils.isNullOrEmpty(mScreenName)) {
				EditText et_screen_name = (EditText) findViewById(R.id.et_screen_name);
				et_screen_name.setText(mScreenName);
			}

			if (!AppUtils.isNullOrEmpty(mGreeting)) {
				EditText et_greeting = (EditText) findViewById(R.id.et_greeting);
				et_greeting.setText(mGreeting);
			}
			setLangLabel(R.id.tv_native_lang, mNativeLanguages);
			setLangLabel(R.id.tv_target_lang, mTargetLanguages);
			if (mNativeLanguages != null && mNativeLanguages.size() == 0) {
			}
		}	
	}

	/**
	 * Returns -1 after a toast when the screen name is blank or either language list is null or
	 * empty. Otherwise it returns a 0–15 mask of the fields that differ from the snapshot; for
	 * example, editing only the greeting gives 2. The greeting may be empty.
	 */
	private int validateAndCollectChanges() {
		int res = -1;
		EditText et_screen_name = (EditText) findViewById(R.id.et_screen_name);
		mScreenName = et_screen_name.getText().toString().trim();
		if (AppUtils.isNullOrEmpty(mScreenName)) {
			Toast.makeText(getApplicationContext(), R.string.input_screen_name , Toast.LENGTH_SHORT).show();
			return res;
		}
		if (mNativeLanguages == null || mNativeLanguages.size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.select_native , Toast.LENGTH_SHORT).show();
			return res;
		}
		if (mTargetLanguages == null || mTargetLanguages.size() == 0) {
			Toast.makeText(getApplicationContext(), R.string.select_target , Toast.LENGTH_SHORT).show();
			return res;
		}
		EditText et_greeting = (EditText) findViewById(R.id.et_greeting);
		mGreeting = et_greeting.getText().toString().trim();

		res = 0;
		if (!mScreenName.equals(screenNameOld)) {
			res |= 1;
		}
		if (!mGreeting.equals(greetingOld)) {
			res |= 2;
		}
		if (!mNativeLanguages.equals(mNativeLanguagesOld)) {
			res |= 4;
		}
		if (!mTargetLanguages.equals(mTargetLanguagesOld)) {
			res |= 8;
		}
		return res;
	}

	/**
	 * Checks the loaded snapshot, not the current edits.
	 */
	private boolean hasLanguages() {
		return mNativeLanguagesOld != null && mNativeLanguagesOld.size() > 0 &&
				mTargetLanguagesOld != null && mTargetLanguagesOld.size() > 0;
	}

	/**
	 * Resets the preference store and clears the database before finishing with result 1.
	 */
	private void clearAccountAndFinish() {
		store.reset();
		dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
		dbHelper.clearAll();
		// Tells the caller that the account is no longer valid.
		Intent out = new Intent();
		out.putExtra("result" , 1);
		setResult(Activity.RESULT_OK, out);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On OK, a mask of -1 keeps the screen open for correction. A mask of 0 with stored languages
	 * finishes without setting a result, and a positive mask submits only the changed fields.
	 */
	public void onClicks(View v) {
		switch (v.getId()) {
		case R.id.iv_ok: {
			int mask = validateAndCollectChanges();
			if (mask > -1) {
				if (mask == 0 && hasLanguages()) {
					finish();
				} else if (mask > 0) {
					submitChanges(mask);
				}
			}
			break;
		}
		case R.id.layout_native_lang:
			showLanguagePicker(R.string.native_language, mNativeLanguages);
			break;
		case R.id.layout_target_lang:
			showLanguagePicker(R.string.target_language, mTargetLanguages);
			break;
		case R.id.bt_rm_account:
			showRemoveAccountDialog(R.string.remove_account , R.string.confirm_rm_account);
			break;
		}
	}

	/**
	 * The layout must be set before loadProfile, because loadProfile looks up its views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo);
		loadProfile();
		registerCommandReceiver();
	}

}
