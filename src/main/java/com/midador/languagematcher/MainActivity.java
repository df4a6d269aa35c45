/*
 * Main member-list screen. It checks Play services, obtains a GCM id, makes sure the user is
 * logged in and has native languages, then pages the member list from BTService into the local
 * person table shown by MainAdapter. Requests go out as service intents, and answers return
 * through the broadcasts registered in registerReceivers or through onActivityResult. uiHandler
 * brings work back to the UI thread: message 8 reloads the list from the first page and message 28
 * retries a failed banner. pageIndex holds the next page to request, and initialLoad stays true
 * until the first list result.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midador.adapters.MainAdapter;
import com.midador.core.AppUtils;
import com.midador.core.BannerAd;
import com.midador.core.MidadorDbHelper;
import com.midador.core.Callback;
import com.midador.core.Profile;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends BaseActivity {
    /**
     * Static weak reference to the current instance, set in onCreate and cleared in onDestroy, so
     * the static field never keeps a finished activity alive.
     */
    private static WeakReference activityRef = null;
    MainAdapter adapter;
    private ListView listView;
    private LinearLayout footerLayout;
    private BannerAd adHelper;
    /**
     * True until the first list result arrives. While it is true, list requests carry the GCM id
     * and a success may show the data-rate notice.
     */
    private boolean initialLoad = true;
    /**
     * Paging cursor. 0 means start from the top; after each result it becomes the next_page value
     * returned by the service.
     */
    private int pageIndex;
    /**
     * Registration id. It is empty until loaded from the store or fetched, and it is reset to
     * empty whenever the app version changes.
     */
    String gcmId;
    private Callback adListener = new MainActivityScheduler(this);
    WeakActivityHandler uiHandler = new WeakActivityHandler(this);

    /**
     * 8 clears and reloads the list; 28 retries the banner ad. Other codes are ignored.
     */
    void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 8:
            reloadList();
            break;
        case 28:
            resumeAd();
            break;
        }
    }

    /**
     * Status 1 shows the load-more footer. Status 0 shows the no-user text and hides the footer.
     * Statuses 2 and 3 hide both. The footer is made INVISIBLE rather than GONE.
     */
    private void setFooterState(int status)
    {
        footerLayout.setVisibility(status == 1 ? View.VISIBLE : View.INVISIBLE);
        ((TextView) findViewById(R.id.tv_no_user)).setVisibility(status == 0 ? View.VISIBLE : View.GONE);
    }

    public static void setCurrentActivity(Activity activity)
    {
        activityRef = new WeakReference(activity);
    }

    private void showExitDialog()
    {
        // Offers three choices on the shared dialog: log out and exit, plain exit, or cancel. Each
        // button gets its own listener.
        View view = inflateLayout(R.layout.dlg_confirm_exit, R.id.dlg_confirm_exit);

        Button b = (Button) view.findViewById(R.id.bt_logout_exit);
        b.setOnClickListener(new DialogActionListener(this));
        b = (Button) view.findViewById(R.id.bt_exit);
        b.setOnClickListener(new CloseActivityListener(this));
        b = (Button) view.findViewById(R.id.bt_cancel);
        b.setOnClickListener(new DismissDialogListener(this));
        dialog.setContentView(view);
        dialog.show();
    }

    private void showMoreDialog()
    {
        View view = inflateLayoutWithStyle(R.layout.dlg_more, R.id.dlg_more, postLayoutStyle);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_rings);
        layout.setOnClickListener(new OpenRingtoneListener(this));
        layout = (LinearLayout) view.findViewById(R.id.layout_myinfo);
        layout.setOnClickListener(new OpenMyInfoListener(this));
        layout = (LinearLayout) view.findViewById(R.id.layout_info);
        layout.setOnClickListener(new OpenAboutListener(this));

        Button b = (Button) view.findViewById(R.id.bt_cancel);
        b.setOnClickListener(new CancelDialogListener(this));
        dialog.setContentView(view);
        dialog.show();
    }
    
   final void updateServiceNotice()
    {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_service_noti);
        // View flag 1 controls the service notice banner. Clicking the banner clears the flag in
        // onClicks.
        layout.setVisibility(store.hasViewFlag(1) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only fields that are set and not the wildcard "*" become extras, so the service gets no key
     * for an unfiltered field. For example, country "US" with sex "*" sends only country.
     */
    private void addFilterExtras(Intent intent)
    {
        Profile info = store.getProfile();

        if (info != null)
        {
            if ((!AppUtils.isNullOrEmpty(info.country)) && (!info.country.equals("*")))
                intent.putExtra("country", info.country);
            if ((!AppUtils.isNullOrEmpty(info.sex)) && (!info.sex.equals("*")))
                intent.putExtra("sex", info.sex);
            if ((!AppUtils.isNullOrEmpty(info.yearOfBirth)) && (!info.yearOfBirth.equals("*")))
                intent.putExtra("yob", info.yearOfBirth);
            if ((!AppUtils.isNullOrEmpty(info.nativeLanguage)) && (!info.nativeLanguage.equals("*")))
                intent.putExtra("nl", info.nativeLanguage);
            if ((!AppUtils.isNullOrEmpty(info.targetLanguage)) && (!info.targetLanguage.equals("*")))
                intent.putExtra("tl", info.targetLanguage);
        }
    }

    /**
     * count is the next_page value. If count is positive and pageIndex is 0, the list scrolls to
     * the top. The footer offers load-more only when the old pageIndex is below count: pageIndex 0
     * with count 20 gives status 1, then pageIndex becomes 20. A count of 0 or less shows the
     * empty text if the list is empty; otherwise it hides both.
     */
    private void onListLoaded(int count)
    {
        // Cleared first, so later list requests no longer send the GCM id.
        initialLoad = false;
        adapter.refresh();
        adapter.notifyDataSetChanged();

        if (count > 0)
        {
            if (pageIndex == 0)
                listView.setSelection(0);
            setFooterState((pageIndex < count) ? 1 : 2);
            pageIndex = count;
        }
        else if (adapter.getCount() == 0)
            setFooterState(0);
        else
            setFooterState(3);
    }

    /**
     * rc 0 is success, and a missing rc reads as -1. On failure handleError gets the first chance,
     * and the numeric toast is only a fallback.
     */
    void handleMainListResult(Intent intent)
    {
        hideProgress();

        int resultCode = intent.getIntExtra("rc", -1);

        if (resultCode == 0)
        {
            showUpdateBanner();
            if (initialLoad)
            {
                if (store.isReminderEnabled())
                    showDataRateNotice();
            }
            onListLoaded(intent.getIntExtra("next_page", 0));
        }
        else if (!handleError(resultCode, intent.getStringExtra("sys_arg")))
            AppUtils.showToast(getApplicationContext(), resultCode);
    }

    /**
     * When logged in with at least one stored native language, the list reload is posted to the
     * handler. Without native languages, the info screen opens (request 7). When not logged in, the
     * auth screen opens (request 1).
     */
    void checkLoginAndLoad(boolean registerGcm)
    {
        if (isLoggedIn())
        {
            ArrayList list = store.getLanguages(0);

            if ((list != null) && (list.size() != 0))
                uiHandler.sendEmptyMessage(8);
            else
                startActivityForResult(new Intent(getApplicationContext(), BTMyInfoActivity.class), 7);
        }
        else
        {
            Intent intent = new Intent(this, BTAuthActivity.class);

            // The GCM id goes to the auth screen only when the caller asks for it.
            if (registerGcm)
                intent.putExtra("gcmid", gcmId);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * On success, auth flag 2 is cleared in the store and then the activity closes. Errors go
     * through handleError first.
     */
    final void onLogoutResult(Intent intent)
    {
        hideProgress();

        int resultCode = intent.getIntExtra("rc", -1);

        if (resultCode == 0)
        {
            store.setAuthFlag(2, false);
            finish();
        }
        else if (!handleError(resultCode, intent.getStringExtra("sys_arg")))
            AppUtils.showToast(getApplicationContext(), resultCode);
    }

    // Reloads the banner while the activity is in the foreground
    private void resumeAd()
    {
        // Only a failed banner is restarted, and only while the window has focus, so a retry that
        // arrives in the background does nothing. Calling hide and then show restarts the banner.
        if (hasWindowFocus && adHelper != null && adHelper.isFailed())
        {
            adHelper.hide();
            adHelper.show();
        }
    }

    /**
     * Callers show progress and check the network before calling this.
     */
    private void fetchGcmId()
    {
        new GcmRegisterTask(this).execute(new Void[]{null, null, null});
    }

    /**
     * A version change discards the stored GCM id, which forces a new registration. With an id on
     * hand, the login check runs at once without passing the id to auth. Without an id and with no
     * network, nothing more happens here.
     */
    private void initLoginState()
    {
        int version = AppUtils.getVersionCode(getApplicationContext());

        if (store.getVersion() != version)
        {
            store.setVersion(version);
            gcmId = "";
            store.setGcmId("");
        }
        else
            gcmId = store.getGcmId();
        // isEmpty requires gcmId to be non-null at this point.
        if (gcmId.isEmpty())
        {
            if (AppUtils.isNetworkAvailable(getApplicationContext(), true))
            {
                showProgress();
                fetchGcmId();
            }
        }
        else
            checkLoginAndLoad(false);
    }

    /**
     * Returns false when Play services are unavailable. A recoverable error shows the system
     * dialog with request code 13, which onActivityResult handles. Any other error shows a toast
     * and closes the activity.
     */
    private boolean checkPlayServices()
    {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (status != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(status))
                GooglePlayServicesUtil.getErrorDialog(status, this, 13, new FinishOnCancelListener(this)).show();
            else
            {
                Toast.makeText(getApplicationContext(), "No Google Play Service.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The footer is added before setAdapter, which older ListView versions require. It starts
     * invisible until the first result.
     */
    private void setupListView()
    {
        footerLayout = (LinearLayout) View.inflate(this, R.layout.footer_main, null);
        footerLayout.setVisibility(View.INVISIBLE);

        TextView tv = (TextView) footerLayout.findViewById(R.id.tv_loadmore);
        tv.setOnClickListener(new MainButtonListener(this));

        listView = (ListView) findViewById(R.id.lv_member);
        listView.addFooterView(footerLayout);
        adapter = new MainAdapter(dbHelper);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new CallItemClickListener(this));
    }

    /**
     * Deletes locally stored persons with ltag 1, empties the view, hides the footer and resets
     * paging to 0, then requests the first page.
     */
    private void reloadList()
    {
        dbHelper.deletePersonsByLtag(1);
        adapter.refresh();
        adapter.notifyDataSetChanged();
        setFooterState(3);
        pageIndex = 0;
        requestMainList();
    }

    /**
     * One filter covers the main-adapter reset action, the main-list response action and the
     * logout response action.
     */
    private void registerReceivers()
    {
        authReceiver = new MainBroadcastReceiver(this);

        IntentFilter filter = new IntentFilter("com.midador.languagematcher.intent.action.BRESETMAINADAPTER");

        filter.addAction("com.midador.languagematcher.intent.action.CMDREQMAINLIST");
        filter.addAction("com.midador.languagematcher.intent.action.CMDREQLOGOUT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerAuthReceiver(filter);
    }

    /**
     * The no-user text shows only when the list is empty and the load-more footer is not visible.
     */
    final void updateEmptyState()
    {
        adapter.refresh();
        adapter.notifyDataSetChanged();

        TextView tv = (TextView) findViewById(R.id.tv_no_user);

        if ((adapter.getCount() == 0) && (footerLayout.getVisibility() != View.VISIBLE))
            tv.setVisibility(View.VISIBLE);
        else
            tv.setVisibility(View.GONE);
    }

    /**
     * Returns false and sends nothing when checkLogin fails. Only requests made before the first
     * result carry the GCM id; later ones send a null gcm_id extra. Command 102 goes with the
     * current pageIndex and the filter extras, and progress stays up until handleMainListResult
     * hides it.
     */
    final boolean requestMainList()
    {
        if (!checkLogin(true, true))
        {
            hideProgress();
            return false;
        }
        String gcmIdArg = initialLoad ? gcmId : null;
        Intent intent = new Intent(getApplicationContext(), BTService.class);

        intent.putExtra("svc_cmd", 102);
        intent.putExtra("page", pageIndex);
        intent.putExtra("gcm_id", gcmIdArg);
        addFilterExtras(intent);
        startService(intent);
        showProgress();
        return true;
    }

    /**
     * Shown only when the stored latest version is higher than the installed one. Nothing here
     * hides it again.
     */
    private void showUpdateBanner()
    {
        if (store.getVersion() < store.getLatestVersion())
        {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_update_version);
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void launchLogin()
    {
        // api_login is set only after the first list result, when initialLoad is false.
        Intent intent = new Intent(this, BTAuthActivity.class);

        if (!initialLoad)
            intent.putExtra("api_login", true);
        startActivityForResult(intent, 1);
    }

    /**
     * Returns false without a request when the network is off. Otherwise it sends command 122 with
     * the logout response action, which the filter from registerReceivers receives.
     */
    boolean requestLogout()
    {
        if (!isNetworkAvailable(true))
            return false;
        Intent intent = new Intent(getApplicationContext(), BTService.class);
        intent.putExtra("svc_cmd", 122);
        intent.putExtra("svc_resp", "com.midador.languagematcher.intent.action.CMDREQLOGOUT");
        intent.putExtra("status", 0);
        startService(intent);
        showProgress();
        return true;
    }

    protected void showDataRateNotice()
    {
        // The do-not-show checkbox is made visible here and handed to ConfirmCheckListener, which
        // the close button uses.
        View view = inflateLayout(R.layout.dlg_data_rate_notice, R.id.dlg_data_rate_notice);
        CheckBox cb = (CheckBox) view.findViewById(R.id.cb_not_show);
        cb.setVisibility(View.VISIBLE);

        Button b = (Button) view.findViewById(R.id.bt_close);
        b.setOnClickListener(new ConfirmCheckListener(this, cb));
        dialog.setContentView(view);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 1 is auth, 5 is filter, 12 is the ringtone picker, 7 is my-info and 13 is
        // Play services resolution. super is called for every code.
        switch (requestCode)
        {
        case 1:
            hideProgress();
            // The auth screen hands back the paging position in "next_page".
            if (resultCode == RESULT_OK)
            {
                if (initialLoad)
                {
                	if (store.isReminderEnabled())
                		showDataRateNotice();
                }
                onListLoaded(data.getIntExtra("next_page", 0));
                showUpdateBanner();
            }
            break;
        case 5:
            if (resultCode == RESULT_OK)
                uiHandler.sendEmptyMessage(8);
            break;
        case 12:
            if (resultCode == RESULT_OK)
            {
                Uri uri = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
                // The picker returns no URI for a silent choice; in that case the stored ringtone
                // is left as is.
                if (uri != null)
                    store.setRingtone(uri.toString());
            }
            break;
        case 7:
            if (resultCode == RESULT_OK)
            {
                int flag = data.getIntExtra("result", 0);
                // A result of 1 from the info screen closes the main screen as well.
                if (flag == 1)
                    finish();
            }
            break;
        case 13:
            // After the resolution dialog, availability is checked again, and only success
            // continues to initLoginState.
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (status == ConnectionResult.SUCCESS)
                initLoginState();
            else
            {
                Toast.makeText(getApplicationContext(), GooglePlayServicesUtil.getErrorString(status), Toast.LENGTH_LONG).show();
                finish();
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // Once logged in, Back asks for confirmation instead of leaving at once.
        if (isLoggedIn())
            showExitDialog();
        else
            super.onBackPressed();
    }
    
    public void onClicks(View v)
    {
        // Filter, history and friends need only a past login, but refresh needs an active login.
        // During the first load without a GCM id, refresh fetches the id instead of requesting the
        // list.
        switch (v.getId())
        {
        case R.id.iv_filter:
        {
            if (!hasLoggedInBefore())
            {
                Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
                launchLogin();
            }
            else
                startActivityForResult(new Intent(getApplicationContext(), BTFilterActivity.class), 5);
        }
        break;

        case R.id.iv_refresh:

            if (!isLoggedIn())
            {
                Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
                launchLogin();
            }
            else if (initialLoad && AppUtils.isNullOrEmpty(gcmId))
            {
                if (AppUtils.isNetworkAvailable(getApplicationContext(), true))
                {
                    showProgress();
                    fetchGcmId();
                }
            }
            else
            {
                // Refresh always starts again from page 0.
                pageIndex = 0;
                requestMainList();
            }
            break;

        case R.id.iv_history:
            if (!hasLoggedInBefore())
            {
                Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
                launchLogin();
            }
            else
                startActivity(new Intent(getApplicationContext(), BTCallLogActivity.class));
            break;

        case R.id.iv_nice_people:
            if (!hasLoggedInBefore())
            {
                Toast.makeText(getApplicationContext(), R.string.please_login, Toast.LENGTH_LONG).show();
                launchLogin();
            }
            else
                startActivity(new Intent(getApplicationContext(), BTFriendActivity.class));
            break;
        case R.id.iv_more:
            showMoreDialog();
            break;
        case R.id.layout_update_version:
        {
            Uri uri = Uri.parse(getString(R.string.googleplay_market_url));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        	break;
        case R.id.layout_service_noti:
        {
            // The notice flag is cleared and the banner hidden before the page opens, so the
            // banner does not return.
            store.setViewFlag(1, false);
            updateServiceNotice();

            Uri uri = Uri.parse(getString(R.string.notice_url));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        	break;
        default:
        	break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setCurrentActivity(this);
        // The db helper must exist before setupListView, because the adapter is built on it.
        dbHelper = MidadorDbHelper.getInstance(getApplicationContext());
        // Persons with ltag 1 are cleared before the list is built.
        dbHelper.deletePersonsByLtag(1);
        // Login starts only when Play services are ready. For a recoverable error, request 13
        // resumes it later.
        if (checkPlayServices())
            initLoginState();
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_ad);
        adHelper = new BannerAd(this, layout, store, adListener);
        setupListView();
        registerReceivers();
    }

    @Override
    protected void onDestroy()
    {
        // The adapter is closed and dropped before super.onDestroy, and the banner is hidden after
        // it.
        setCurrentActivity(null);
        if (adapter != null)
        {
            adapter.close();
            adapter = null;
        }
        super.onDestroy();

        if (adHelper != null)
            adHelper.hide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Focus drives the banner: it is shown while the window has focus and hidden otherwise.
        // The notice banner is re-read each time focus returns.
        if (hasFocus)
        {
            updateServiceNotice();
            if (adHelper != null)
            	adHelper.show();
        }
        else if (adHelper != null)
        	adHelper.hide();
    }
}
