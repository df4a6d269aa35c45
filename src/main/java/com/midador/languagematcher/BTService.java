/*
 * Started service that turns each start intent into one request object. onStartCommand reads the
 * svc_cmd extra and passes it to dispatchCommand only while an app task has activities.
 * dispatchCommand maps the code to a request class and starts it with the application context, the
 * intent, and usually the database helper created in onCreate. Callers such as BTMyInfoActivity
 * pick the code, for example 121 for a profile update and 116 for unregistering. Binding is not
 * supported.
 */
package com.midador.languagematcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.midador.core.AppPreferences;
import com.midador.core.MidadorDbHelper;
import com.midador.core.NoopReceiver;
import com.midador.request.AcceptRequest;
import com.midador.request.CallRequest;
import com.midador.request.ChatDataRequest;
import com.midador.request.EndCallRequest;
import com.midador.request.InitiateRequest;
import com.midador.request.LoginRequest;
import com.midador.request.MainListRequest;
import com.midador.request.MemberRequest;
import com.midador.request.MyInfoRequest;
import com.midador.request.PbPushRequest;
import com.midador.request.RateListRequest;
import com.midador.request.RateRequest;
import com.midador.request.RegisterRequest;
import com.midador.request.SdpPushRequest;
import com.midador.request.SessionsEndRequest;
import com.midador.request.SetStatusRequest;
import com.midador.request.UnregisterRequest;

public class BTService extends Service {

  private AppPreferences sessionStore;
	private MidadorDbHelper localDatabase;
	private NoopReceiver serviceReceiver;

  private void setUp() {
  }

  /**
   * Unknown codes, including the -1 used when svc_cmd is missing, are ignored. SessionsEndRequest
   * and PbPushRequest are the only requests built without the database helper.
   */
  private void dispatchCommand(int command, Intent in) {
  	switch (command) {
  	case 100:
  		new RegisterRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 101:
  		new LoginRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 111:
  		new CallRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 114:
  		new SdpPushRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 113:
  		new ChatDataRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 110:
  		new InitiateRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 118:
  		new SessionsEndRequest(getApplicationContext(), in).start();
  		break;
  	case 123:
  		new EndCallRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 108:
  		new RateRequest(getApplicationContext() , localDatabase, in).start();
  		break;
  	case 124:
  		new RateListRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 102:
  		new MainListRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 109:
  		new AcceptRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 116:
  		new UnregisterRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 121:
  		new MyInfoRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 122:
  		new SetStatusRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 125:
  		new MemberRequest(getApplicationContext(), localDatabase, in).start();
  		break;
  	case 117:
  		new PbPushRequest(getApplicationContext(), in).start();
  		break;
  	}  		
  }

  /**
   * Returning null means the service can only be started, not bound.
   */
  @Override public IBinder onBind(Intent intent) {
  	return null;	 	
  }

  @Override public void onCreate() {
    super.onCreate();
    sessionStore  = AppPreferences.getInstance(getApplicationContext());
    localDatabase = MidadorDbHelper.getInstance(getApplicationContext());
    setUp();
  }
  
  /**
   * The null check skips unregistering when no receiver is set, and clearing the field stops a
   * second unregister.
   */
  @Override public void onDestroy() {
  	super.onDestroy();
  	if (serviceReceiver != null) {
  		unregisterReceiver(serviceReceiver);
  		serviceReceiver = null;
  	}
  }

  /**
   * A null intent is skipped, and the return value is always whatever the superclass returns.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
    	int  cmdId = intent.getIntExtra("svc_cmd", -1);
    	// Runs the command only while one of the app's activity tasks is running.
    	if (BTStartup.countAppTasks(getApplicationContext()) > 0) {
    	  dispatchCommand(cmdId, intent);    		
    	}
    }
  	return super.onStartCommand(intent, flags, startId);
  }

}
