/*
 * Shared base for the app's activities: it keeps one dialog at a time, shows progress and confirm
 * popups, checks network and login state in AppPreferences, and turns server status codes into
 * toasts, a login screen or a system-command screen. Subclasses set authReceiver and register it
 * with registerAuthReceiver; onDestroy unregisters it and closes dbHelper. The click listeners
 * dismiss dialogs through the shared dialog field.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.midador.core.AppPreferences;
import com.midador.core.MidadorDbHelper;
import com.midador.core.LoadingDialog;
import com.midador.core.NoopReceiver;

public abstract class BaseActivity extends Activity {

	protected LoadingDialog progressDialog;
	protected com.midador.core.AppPreferences store;
	protected MidadorDbHelper dbHelper;
	protected NoopReceiver authReceiver;

	/**
	 * Style codes for inflateLayoutWithStyle: 0 is plain, 1 gives a transparent window background,
	 * and 2 gives a gradient background fitted after layout.
	 */
	protected int defaultStyle = 0;
	protected int transparentStyle = 1;
	protected int postLayoutStyle = 2;

	/**
	 * Set by onWindowFocusChanged; CallState.hangup reads it and vibrates only when the window
	 * lacks focus.
	 */
	protected boolean hasWindowFocus;
	/**
	 * The only dialog this activity tracks; createDialog replaces it and the click listeners
	 * dismiss it.
	 */
	protected Dialog dialog;

	private View createDialog(int layoutId, int containerId, int style) {

		// A showing dialog is dismissed first so two never stack, since only the newest stays
		// reachable through the field.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = new Dialog(this, R.style.NoTitleDialog);

		LayoutInflater li = getLayoutInflater();
		// With a non-null container, LayoutInflater attaches the layout to it and returns the
		// container; with null, it returns the unattached layout root.
		View dialog_layout = li.inflate(layoutId, (ViewGroup) findViewById(containerId));

		if (style == transparentStyle) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		else if (style == postLayoutStyle) {
			dialog_layout.post(new BackgroundFitter(this, dialog_layout));
		}
		return dialog_layout;
	}

	protected View inflateLayout(int layoutId, int containerId) {
		return createDialog(layoutId, containerId, defaultStyle);
	}

	protected View inflateLayoutWithStyle(int layoutId, int containerId, int style) {
		return createDialog(layoutId, containerId, style);
	}

	protected void launchLogin() {
		Intent intent = new Intent(getApplicationContext(), BTAuthActivity.class);
		intent.putExtra("api_login", true);
		// Request code 2 identifies this login launch when a result comes back.
		startActivityForResult(intent, 2);			
	}

	protected void showConfirm (int titleId, int messageId, ConfirmAction callback) {
		showConfirmDialog(titleId, getString(messageId), callback);
	}

	protected void showSystemCmd (int rescode, String message) {
	 	// Broadcasts a close for any alert popup (reason 5) before it opens the system-command
	 	// screen with request code 10.
	 	Intent iClose = new Intent();
		iClose.putExtra("reason", 5);
		iClose.addCategory(Intent.CATEGORY_DEFAULT);
		iClose.setAction("com.midador.languagematcher.intent.action.LCLOSEALERTPOPUP");
		sendBroadcast(iClose);

		Intent intent = new Intent(getApplicationContext(), BTSystemCmdActivity.class);
		intent.putExtra("sys_status", rescode);
		if (message != null) {
			intent.putExtra("sys_arg", message);
		}
		startActivityForResult(intent, 10);
	}

	/**
	 * Needs a message string, which showConfirm resolves from a resource id first. OK dismisses
	 * and then runs the callback, a null callback makes OK only dismiss, and Cancel only
	 * dismisses.
	 */
	protected void showConfirmDialog(int titleId, String message, final ConfirmAction callback) {
		View dialog_layout = inflateLayout(R.layout.dlg_confirm, R.id.dlg_confirm);
		TextView tv;

		tv = (TextView) dialog_layout.findViewById(R.id.tv_title);
		tv.setText(titleId);
		tv = (TextView) dialog_layout.findViewById(R.id.tv_msg);
		tv.setText(message);

		Button b = (Button) dialog_layout.findViewById(R.id.bt_ok);
		b.setOnClickListener(new ConfirmClickListener(this, callback));

		b = (Button) dialog_layout.findViewById(R.id.bt_cancel);
		b.setOnClickListener(new CancelClickListener(this));

		dialog.setContentView(dialog_layout);
		dialog.show();
	}

	/**
	 * notify only controls the no-network toast; the result is the same either way.
	 */
	protected boolean isNetworkAvailable(boolean notify) {
		Context context = getApplicationContext();
		boolean result;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);                  
		NetworkInfo netInfo = cm.getActiveNetworkInfo();                                   
		if (netInfo != null && netInfo.isConnected()) {                                    
			result = true;
		}
		else {
			if (notify) {
				Toast toast = Toast.makeText(context, R.string.no_network, Toast.LENGTH_LONG);
				toast.show();
			}
			result = false;
		}
		return result;
	}

	/**
	 * True only when a network is up and auth flag 2 is set. blocking also lets the no-network and
	 * please-login toasts show, and autoLogin opens the login screen when the flag is missing.
	 * With no network nothing else happens and the method returns false.
	 */
	protected boolean checkLogin(boolean blocking, boolean autoLogin) {
		boolean result = false;

		if (isNetworkAvailable(blocking)) {
			if (!store.hasAuthFlag(2)) {
				if (blocking) {
					Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
				}
				if (autoLogin) {
					launchLogin();
				}
			}
			else {
				result = true;
			}
		}
		return result;
	}

	protected void showProgress() {
		// Reuses a progress dialog that is already showing rather than stacking another.
		if (progressDialog == null || !progressDialog.isShowing()) {
		  progressDialog = LoadingDialog.show(BaseActivity.this, "", "", true, false, null);
		}
	}

	/**
	 * Returns true for the handled codes and false for any other, so the caller can handle those
	 * itself. exitable lets codes -3, -12 and -11 finish the activity. For example, -4 only shows
	 * the wrong-password toast and returns true, while -5 returns false and has no effect.
	 */
	protected boolean handleErrorCode(int statusCode, String errorMessage, boolean exitable) {

		boolean result = true;

		switch (statusCode) {
		case -9:
			Toast.makeText(getApplicationContext(), R.string.auth_token_not_match, Toast.LENGTH_LONG).show();
			launchLogin();
			break;
		case -3:
			Toast.makeText(getApplicationContext(), R.string.auth_user_existed, Toast.LENGTH_LONG).show();
			if (exitable) {
				this.finish();
			}
			break;
		case -14:
			Toast.makeText(getApplicationContext(), R.string.auth_not_login_user, Toast.LENGTH_LONG).show();
			launchLogin();
			break;
		case -15:
			Toast.makeText(getApplicationContext(), R.string.auth_not_verified_yet, Toast.LENGTH_LONG).show();
			launchLogin();
			break;
		case -8:
			Toast.makeText(getApplicationContext(), R.string.auth_no_user, Toast.LENGTH_LONG).show();
			launchLogin();
			break;
		case -4:
			Toast.makeText(getApplicationContext(), R.string.auth_wrong_password, Toast.LENGTH_LONG).show();
			break;
		case -13:
			Toast.makeText(getApplicationContext(), R.string.auth_expired_gcmid, Toast.LENGTH_LONG).show();
			launchLogin();
			break;
		case -12:
			Toast.makeText(getApplicationContext(), R.string.auth_unregistered_reg, Toast.LENGTH_LONG).show();
			if (exitable) {
				this.finish();
			}
			break;
		case -11:
			Toast.makeText(getApplicationContext(), "Fail : " + statusCode, Toast.LENGTH_LONG).show();
			if (exitable) {
				this.finish();
			}
			break;
		// These three codes open the system-command screen and pass the server's message as its
		// argument.
		case -302:
		case -301:
		case -300:
			showSystemCmd(statusCode, errorMessage);
			break;
		case -16:
			Toast.makeText(getApplicationContext(), "" + statusCode, Toast.LENGTH_LONG).show();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	protected boolean handleError(int statusCode, String errorMessage) {
		return handleErrorCode(statusCode, errorMessage, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// checkLogin, isLoggedIn and hasLoggedInBefore all read store, so none of them may run
		// before onCreate.
		store = AppPreferences.getInstance(getApplicationContext());
	}

	/**
	 * Registers authReceiver for the app's own results and signals, not exported: no other app can
	 * send it one. Before API 33 a sender needs the app's signature permission instead.
	 */
	protected void registerAuthReceiver(IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(authReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(authReceiver, filter, "com.midador.languagematcher.permission.APP_BROADCAST", null);
		}
	}

	@Override  
	protected void onDestroy() {  
		// A non-null authReceiver must have been registered, since unregistering a receiver that
		// was never registered throws.
		super.onDestroy();
		if (authReceiver != null) {
			unregisterReceiver(authReceiver);
		}

		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		this.hasWindowFocus = hasFocus;
	}

	protected void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing())
    		progressDialog.dismiss();
    }

	/**
	 * Asks listeners to reset the main list's adapter; CallState.hangup sends it after a call that
	 * had a session handle.
	 */
	protected void sendResetMainAdapter () {
		Intent iUpdateIntent = new Intent();

		iUpdateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		iUpdateIntent.setAction("com.midador.languagematcher.intent.action.BRESETMAINADAPTER");
		sendBroadcast(iUpdateIntent);
	}

	protected boolean hasLoggedInBefore() {
		boolean result = false;

		// Both checks need stored credentials. This check uses flag 1, which a login sets and a
		// logout keeps, and isLoggedIn uses flag 2.
		if (!store.getCredentials().isEmpty() && store.hasAuthFlag(1)) {
			result = true;
		}
		return result;
	}

	protected boolean isLoggedIn() {
		boolean result = false;

		if (!store.getCredentials().isEmpty() && store.hasAuthFlag(2)) {
			result = true;
		}
		return result;
	}

}
