/*
 * Runs the login and registration screen: it collects email and password, plus country, sex, year
 * of birth and native and target language lists when registering, validates them, and sends
 * commands to BTService as intents (101 to log in, 100 to register). Replies arrive as intents
 * with an "rc" code and are handled by handleServiceResult and handleNrPageResult. After a
 * successful login the activity keeps sending command 124 while the reply's page count exceeds the
 * one it last saw. It then saves rid and token and finishes with size and next_page as its result.
 * When no gcmId came with the launch intent, login first runs AuthTokenTask instead of contacting
 * the service.
 */
package com.midador.languagematcher;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midador.adapters.LanguageCheckAdapter;
import com.midador.adapters.RadioAdapter;
import com.midador.core.AccountInfo;
import com.midador.core.AppUtils;
import com.midador.core.MidadorDbHelper;
import com.midador.locale.CountryUtils;
import com.midador.locale.LanguageUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class BTAuthActivity extends BaseActivity {
		
	/**
	 * True shows the login form and false shows the registration form; updateLoginMode must run
	 * after any change so the views follow it.
	 */
	private boolean isLoginMode;
	/**
	 * Read from the "api_login" extra only when a username is stored and auth flag 1 is set; it
	 * adds a logged-in toast and forces login mode.
	 */
	private boolean authOnly;
	/**
	 * Set when no username is stored or auth flag 1 is missing; sent with the login command.
	 */
	private boolean coldSign;
	/**
	 * Newest year of birth offered, the current year minus 14; also the default when none is
	 * stored.
	 */
	private int maxYob;
	
	// User info
	AccountInfo	userInfo;
	
	/**
	 * Read from the field in validateInput and sent with every command; cleared after a
	 * registration succeeds.
	 */
	private String password;
	ArrayList nativeLangs;
	ArrayList targetLangs;
	/**
	 * Comes from the launch intent; when empty, submit runs AuthTokenTask instead of sending
	 * command 101.
	 */
	String gcmId;
	
	// response results
	private int size;
	private int nextPage;
	/**
	 * Highest page count seen so far, starting at 0; each reply's "nr_page" is compared with it to
	 * decide whether to request another page.
	 */
	private int nrPage;
	/**
	 * rid and token from the login reply are sent with each page request and saved when the
	 * activity finishes.
	 */
	private String rid;
	private String token;
	
	
	
	/**
	 * Returns without starting the service when offline, hiding any progress already shown. Email
	 * and password go with every command; the switch adds the fields that command needs.
	 */
	void requestService(int command) {
		if (!AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
			hideProgress();
			return;
		}
		
		Intent it = new Intent(getApplicationContext(), BTService.class);
		it.putExtra("svc_cmd", command);
		it.putExtra("email", userInfo.email);
		it.putExtra("password", this.password);
		
		switch(command) {
		case 101:
			it.putExtra("gcmid", gcmId);
			it.putExtra("cold_sign", coldSign);
			it.putExtra("auth_only", authOnly);
			startService(it);
			break;
			
		case 100:
			it.putExtra("country", userInfo.country);
			it.putExtra("sex", userInfo.sex);
			it.putExtra("yob", userInfo.yearOfBirth);
			it.putExtra("nls", nativeLangs);
			it.putExtra("tls", targetLangs);
			startService(it);
			break;
			
		// Unknown commands return before showProgress, so no spinner is left showing with no
		// request behind it.
		default:
			return;
		}
		
		showProgress();
	}
	
	void handleServiceResult(int command, Intent data) {
		// A missing "rc" reads as -1 and takes the error branch.
		int result = data.getIntExtra("rc", -1);
		
		if (result == 0) {					
			if (command == 101) {
				// The toast does not end the flow; the page check below still runs.
				if (authOnly) {
					hideProgress();
					Toast.makeText(getApplicationContext(), R.string.auth_loggedin, Toast.LENGTH_LONG).show();
				}
				this.size = data.getIntExtra("size", 0);
				this.nextPage = data.getIntExtra("next_page", 0);
				int total = data.getIntExtra("nr_page", 0);
				this.rid = data.getStringExtra("rid");
				this.token = data.getStringExtra("token");
				
				// With nrPage 0 and a reply total of 3, nrPage becomes 3 and command 124 is sent;
				// with a total of 0 the activity finishes at once.
				if (nrPage < total) {
					this.nrPage = total;
					requestNextPage();
				} else {
					hideProgress();
					finishWithResult();
				}
			} else if (command == 100) {
				// After registration the toggle is hidden, the password is cleared and the form
				// switches to login, so the next submit is a login with the same email.
				hideProgress();
				showRegDoneDialog();
				
				findViewById(R.id.layout_toggle_sign).setVisibility(View.GONE);
				EditText et = (EditText)findViewById(R.id.et_password); 
				et.setText("");
				password = "";
				isLoginMode = true;
				updateLoginMode();
			}			
		} else {
			hideProgress();
			String sysArg = data.getStringExtra("sys_arg");
			// handleError gets the first chance at the code; when it reports the code unhandled, a
			// generic toast for that code is shown.
			if (!handleError(result, sysArg)) {
				AppUtils.showToast(getApplicationContext(), result);
			}
		}
	}
		
	void showLangSummary(int id, ArrayList langs) {
		TextView tv = (TextView)findViewById(id);
		String name = LanguageUtils.joinLanguageNames(getApplicationContext(), langs);
		
		// No joined names shows "----" instead of an empty label.
		if (AppUtils.isNullOrEmpty(name))
			tv.setText("----");
		else			
			tv.setText(name);
	}
	
	/**
	 * Same rule as the login reply: another page is requested only while the reported total grows
	 * past nrPage, so a reply repeating the last total (3 after 3) ends the chain and finishes.
	 */
	void handleNrPageResult(Intent data) {
		int result = data.getIntExtra("rc", -1);
		
		if (result == 0) {
			int total = data.getIntExtra("nr_page", 0);
			
			if (nrPage < total) {
				this.nrPage = total;
				requestNextPage();
			} else {
				hideProgress();
				finishWithResult();
			}
		} else {
			hideProgress();
			String sysArg = data.getStringExtra("sys_arg");
			if (!handleError(result, sysArg)) {
				AppUtils.showToast(getApplicationContext(), result);
			}
		}
	}
	    
	/**
	 * The adapter shows every language code with the given list as its checked state and scrolls
	 * to the first checked row; the OK listener gets the title id together with the adapter.
	 */
	private void showMultiCheckDialog(int title, ArrayList langs) {
		View view = inflateLayout(R.layout.dlg_multicheck_list, R.id.dlg_multicheck_list);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
		tvTitle.setText(title);
		
		ListView lv = (ListView)view.findViewById(R.id.lv_list);
		String langCodes[] = LanguageUtils.getLanguageCodes(getApplicationContext(), false);
		LanguageCheckAdapter adapter = new LanguageCheckAdapter(langCodes, langs, new LocalizedTextResolver(this));
		lv.setAdapter(adapter);
		
		int index = adapter.firstCheckedIndex();
		if (index > -1) {
			lv.setSelection(index);
		}
		
		Button btnOk = (Button)view.findViewById(R.id.bt_ok);		
		btnOk.setOnClickListener(new LanguagePickClickListener(this, title, adapter));
		
		Button btnCancel = (Button)view.findViewById(R.id.bt_cancel);
		btnCancel.setOnClickListener(new DismissClickListener(this));
		
		dialog.setContentView(view);				
		dialog.show();		
	}
	    
	/**
	 * One receiver covers the register, login and rate-list actions, all in the default category.
	 */
	private void registerCommandReceiver() {
		authReceiver = new AuthActionReceiver(this);
		
		IntentFilter filter = new IntentFilter("com.midador.languagematcher.intent.action.CMDREQREG");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQLOGIN");
		filter.addAction("com.midador.languagematcher.intent.action.CMDREQRATELIST");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
				
		registerAuthReceiver(filter);
	}
	
	private void initView() {		
		// The account must be loaded first, since every step below reads or fills userInfo.
		userInfo = store.getAccount();
		
		boolean isEmailSaved = AppUtils.isNullOrEmpty(userInfo.email) == false;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
		fillEmail();
		
		if (AppUtils.isNullOrEmpty(userInfo.country)) {
			// With no stored country, the system locale's three-letter country code, lowercased,
			// is mapped to a country code by prefix.
			String sysLang = this.getResources().getConfiguration().locale.getISO3Country().toLowerCase();
			userInfo.country = CountryUtils.getCountryCodeByPrefix(getApplicationContext(), sysLang);
		}
		
		TextView tvTemp = (TextView)findViewById(R.id.tv_country);
		tvTemp.setText(CountryUtils.getCountryName(getApplicationContext(), userInfo.country));
				
		tvTemp = (TextView)findViewById(R.id.tv_lost_password);
		tvTemp.setMovementMethod(LinkMovementMethod.getInstance());
		tvTemp = (TextView)findViewById(R.id.tv_agree);
		tvTemp.setMovementMethod(LinkMovementMethod.getInstance());
				
		// The verify link only becomes clickable while auth flag 1 is missing, matching when
		// updateLoginMode shows it.
		if (store.hasAuthFlag(1) == false) {
			tvTemp = (TextView)findViewById(R.id.tv_reg_verify);
			tvTemp.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// A missing sex defaults to "1", which setSex shows as male.
		if (AppUtils.isNullOrEmpty(userInfo.sex)) {
			userInfo.sex = "1";
		}
		setSex(userInfo.sex);
		
		maxYob = AppUtils.currentYear() - 14;
		TextView tvYob = (TextView)findViewById(R.id.tv_yob);	
		if (AppUtils.isNullOrEmpty(userInfo.yearOfBirth))
			userInfo.yearOfBirth = String.valueOf(maxYob);
		tvYob.setText(userInfo.yearOfBirth);

		// A stored username or an auth-only launch forces login; a saved email also hides the
		// toggle, so registration cannot be reached.
		if (store.getUsername().length() > 0 || authOnly)
			isLoginMode = true;
		
		if (isEmailSaved) {
			isLoginMode = true;
			findViewById(R.id.layout_toggle_sign).setVisibility(View.GONE);
		}
		
		updateLoginMode();
	}
	
	/**
	 * A saved email is shown read-only in grey; otherwise the first device account whose name
	 * matches the email pattern is prefilled and left editable.
	 */
	private void fillEmail() {
		EditText et = (EditText)findViewById(R.id.et_email);
		if (!AppUtils.isNullOrEmpty(userInfo.email)) {
			et.setText(userInfo.email);
			et.setEnabled(false);
			et.setTextColor(Color.GRAY);
		} else {
			if (AppUtils.isNullOrEmpty(userInfo.email)) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(this).getAccounts();
				if (accounts.length > 0) {
					for (Account account : accounts) {
						if (emailPattern.matcher(account.name).matches()) {
							userInfo.email = account.name;
							break;
						}
					}
				}
			}
			if (!AppUtils.isNullOrEmpty(userInfo.email)) {
				et.setText(userInfo.email);
			}
		}
	}
        
	private void submit() {
		if (isLoginMode) {
			// Without a gcmId, login shows progress and runs AuthTokenTask; nothing is sent to the
			// service from here on that path.
			if (AppUtils.isNullOrEmpty(gcmId)) {
				if (AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
					showProgress();
					doAuthTask();
				}
			} else {
				requestService(101);
			}						
		} else {
			requestService(100);
		}
	}
	
	private void doAuthTask() {
		AuthTokenTask authTask = new AuthTokenTask(this);
		authTask.execute(new Void[]{null, null, null});
	}
    
	/**
	 * Checks stop at the first failure, which shows its own toast and returns false. The trimmed
	 * email is stored into userInfo as a side effect.
	 */
	private boolean validateInput() {
		boolean result = true;
		
		EditText et = (EditText)findViewById(R.id.et_email);
		
		userInfo.email = et.getText().toString().trim();
		if (userInfo.email.length() == 0 || Patterns.EMAIL_ADDRESS.matcher(userInfo.email).matches() == false) {
			Toast.makeText(getApplicationContext(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		et = (EditText)findViewById(R.id.et_password);
		password = et.getText().toString();
		// Length must be 6 to 20 inclusive and is not trimmed: 5 characters fail, 20 pass.
		if (password == null || password.length() < 6 || password.length() > 20) {
			Toast.makeText(getApplicationContext(), R.string.invalid_password, Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// Language lists and the terms checkbox are checked only when registering.
		if (!isLoginMode) {									
			if (nativeLangs == null || nativeLangs.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.select_native, Toast.LENGTH_SHORT).show();
				return false;
			}
			if (targetLangs == null || targetLangs.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.select_target, Toast.LENGTH_SHORT).show();
				return false;
			}			
		}
		
		if (!isLoginMode) {
			CheckBox cb = (CheckBox)findViewById(R.id.cb_agree);
			if (cb.isChecked() == false) {
				Toast.makeText(getApplicationContext(), R.string.no_agree, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
				
		return result;
	}
	
	private void updateLoginMode() {
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		LinearLayout layoutReg = (LinearLayout)findViewById(R.id.layout_reg);		
		Button btnMode = (Button)findViewById(R.id.bt_sign);
		TextView tvToggle = (TextView)findViewById(R.id.tv_toggle_sign);
		RelativeLayout layoutAgree = (RelativeLayout)findViewById(R.id.layout_terms);
		TextView tvLostPassword = (TextView)findViewById(R.id.tv_lost_password);
		TextView tvNotVerified = (TextView)findViewById(R.id.tv_reg_verify);
		
		// In login mode the registration fields and terms are hidden and the lost-password link
		// shown; the toggle label always names the other mode.
		if (isLoginMode) {
			tvTitle.setText(R.string.login);
			layoutReg.setVisibility(View.GONE);
			btnMode.setText(R.string.login);
			tvToggle.setText(R.string.register);
			layoutAgree.setVisibility(View.GONE);
			tvLostPassword.setVisibility(View.VISIBLE);
			if (!store.hasAuthFlag(1))
				tvNotVerified.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setText(R.string.register);
			layoutReg.setVisibility(View.VISIBLE);
			btnMode.setText(R.string.register);
			tvToggle.setText(R.string.login);
			layoutAgree.setVisibility(View.VISIBLE);
			tvLostPassword.setVisibility(View.GONE);
			tvNotVerified.setVisibility(View.GONE);
		}		
	}
		
	/**
	 * Command 124 carries nrPage, rid and token from the last login reply. It calls no
	 * showProgress, so the spinner from the login stays up; going offline hides it and stops the
	 * chain without finishing.
	 */
	private void requestNextPage() {
		if (!AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
			hideProgress();
			return;
		}
		
		Intent it = new Intent(getApplicationContext(), BTService.class);
		it.putExtra("svc_cmd", 124);
		it.putExtra("nr_page", this.nrPage);
		it.putExtra("rid", rid);
		it.putExtra("token", token);
		startService(it);
	}
	
	/**
	 * Credentials are saved before the result is set, so the caller gets RESULT_OK only after rid
	 * and token are stored.
	 */
	private void finishWithResult() {
		store.saveCredentials(this.rid, this.token);
		
		Intent intent = new Intent();
		intent.putExtra("size", this.size);
		intent.putExtra("next_page", this.nextPage);
		setResult(RESULT_OK, intent);
		finish();
	}
		
	private void showRegDoneDialog() {
		View view = inflateLayout(R.layout.dlg_reg_done, R.id.dlg_reg_done);
		TextView tvMessage = (TextView)view.findViewById(R.id.tv_msg);
		// The message fills in the email the verification was sent to.
		tvMessage.setText(getString(R.string.sent_verification_email, userInfo.email));
		
		Button btnOk = (Button)view.findViewById(R.id.bt_ok);		
		btnOk.setOnClickListener(new AuthDialogDismissListener(this));
		
		dialog.setContentView(view);				
		dialog.show();
	}
	
	private void showCountryDialog() {
		View view = inflateLayout(R.layout.dlg_list, R.id.dlg_list);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
		tvTitle.setText(R.string.country);
		
		ListView lv = (ListView)view.findViewById(R.id.lv_list);
		// The index is -1 when the current country is not found, which leaves no row selected or
		// scrolled to.
		int index = CountryUtils.indexOfCountry(getApplicationContext(), userInfo.country, false);
		
		String[] items = CountryUtils.getCountryCodes(getApplicationContext(), false);
		RadioAdapter adapter = new RadioAdapter(null, items, index, new AuthLocalizer(this));
		lv.setAdapter(adapter);
		
		if (index > -1)
			lv.setSelection(index);
		
		lv.setOnItemClickListener(new CountryPickListener(this, index, adapter));
		
		dialog.setContentView(view);
		dialog.show();		
	}
	
	private void showYobDialog() {
		// Years run from maxYob down to the current year minus 100, which is 87 rows: row 0 is
		// maxYob and row 86 is the oldest year. A stored year outside that range leaves index at
		// -1.
		int startYear = AppUtils.currentYear() - 100;
		int selected = Integer.valueOf(userInfo.yearOfBirth);
				
		String[] years = new String[maxYob - startYear + 1];
		int index = -1;
		for (int i = 0; i < years.length; i++) {
			years[i] = String.valueOf(maxYob - i);
			if (maxYob - i == selected)
				index = i;
		}
		
		View view = inflateLayout(R.layout.dlg_list, R.id.dlg_list);
		TextView tvTitle = (TextView)view.findViewById(R.id.tv_title);
		tvTitle.setText(R.string.yob);
		
		ListView lv = (ListView)view.findViewById(R.id.lv_list);
		RadioAdapter adapter = new RadioAdapter(null, years, index, null);
		lv.setAdapter(adapter);
		
		if (index > -1) {
			lv.setSelection(index);
		}
		
		lv.setOnItemClickListener(new YobPickListener(this, years));
		
		dialog.setContentView(view);
		dialog.show();	
	}
	
	void setSex(String sex) {
		ImageView iv = (ImageView)findViewById(R.id.iv_sex);
		TextView tv = (TextView)findViewById(R.id.tv_sex);
		// Only "0" shows female in pink; any other value shows male in blue.
		if ("0".equals(sex))	{
			iv.setBackgroundColor(0xFFFFC0CB);
			tv.setText(R.string.female);
		} else {
			iv.setBackgroundColor(0xFF87CEEB);
			tv.setText(R.string.male);
		}
	}
	
	@Override
	protected boolean handleErrorCode(int errorCode, String sysArg, boolean exitable) {
		// Returns true when the code is mapped to its own message, and false so the caller can
		// fall back to a generic message.
		boolean handled = true;
		
		switch(errorCode) {
		// The three system codes go to showSystemCmd along with the server's argument.
		case -302:
		case -301:
		case -300:
			showSystemCmd(errorCode, sysArg);			
			break;
			
		case -16:
			Toast.makeText(getApplicationContext(), "" + errorCode, Toast.LENGTH_LONG).show();
			break;
			
		case -15:
			Toast.makeText(getApplicationContext(), R.string.auth_not_verified_yet, Toast.LENGTH_LONG).show();
			break;
			
		case -14:
			Toast.makeText(getApplicationContext(), R.string.auth_not_login_user, Toast.LENGTH_LONG).show();
			break;
			
		case -13:
			Toast.makeText(getApplicationContext(), R.string.auth_expired_gcmid, Toast.LENGTH_LONG).show();
			break;
			
		case -12:
			Toast.makeText(getApplicationContext(), R.string.auth_unregistered_reg, Toast.LENGTH_LONG).show();
			break;
			
		case -11:
			Toast.makeText(getApplicationContext(), "Fail : -11", Toast.LENGTH_LONG).show();
			break;
			
		case -9:
			Toast.makeText(getApplicationContext(), R.string.auth_token_not_match, Toast.LENGTH_LONG).show();
			break;
			
		case -8:
			Toast.makeText(getApplicationContext(), R.string.auth_no_user, Toast.LENGTH_LONG).show();
			break;
			
		case -4:
			Toast.makeText(getApplicationContext(), R.string.auth_wrong_password, Toast.LENGTH_LONG).show();
			break;
			
		case -3:
			Toast.makeText(getApplicationContext(), R.string.auth_user_existed, Toast.LENGTH_LONG).show();
			break;
			
		default:
			handled = false;
		}
		
		return handled;
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 4 refills the email field, for example after returning with a new device
		// account.
		if (requestCode == 4) {
			fillEmail();			
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	public void onClicks(View view) {
		switch(view.getId()) {
		case R.id.layout_toggle_sign:
			// Flipping the mode only changes the views; the values already entered stay.
			isLoginMode = (isLoginMode ? false : true);
			updateLoginMode();
			break;
			
		case R.id.layout_country:
			showCountryDialog();
			break;			
			
		case R.id.layout_sex:
			// Sex toggles between "0" and "1"; any other stored value becomes "0".
			if ("0".equals(userInfo.sex))
				userInfo.sex = "1";
			else 
				userInfo.sex = "0";
			
			setSex(userInfo.sex);
			break;
			
		case R.id.layout_yob:
			showYobDialog();
			break;
			
		case R.id.layout_native_lang:
			showMultiCheckDialog(R.string.native_language, nativeLangs);
			break;
			
		case R.id.layout_target_lang:
			showMultiCheckDialog(R.string.target_language, targetLangs);
			break;
			
		case R.id.bt_sign:
			// Input is validated before the network check, so invalid input shows its toast even
			// when offline.
			if (validateInput() == true) {
				if (AppUtils.isNetworkAvailable(getApplicationContext(), true))
					submit();
			}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		
		dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
				
		Intent data = getIntent();
		gcmId = data.getStringExtra("gcmid");
		
		// check if it case of Cold-signin
		if (store.getUsername().length() == 0 || store.hasAuthFlag(1) == false) {
			// Cold sign-in applies when no username is stored or auth flag 1 is missing; authOnly
			// is read only otherwise.
			coldSign = true;
		} else {
			authOnly = data.getBooleanExtra("api_login", false);
		}		
		
		// initView reads authOnly and the auth flag, so it must follow the checks above; the
		// receiver is registered last.
		initView();
		
		registerCommandReceiver();
	}	
}
