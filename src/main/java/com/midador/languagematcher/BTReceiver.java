/*
 * Forwards every broadcast it receives to BTService by retargeting the same intent, after taking a
 * partial wake lock and scheduling a RefreshTimerTask on a new Timer to run five seconds later.
 */
package com.midador.languagematcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.midador.core.WakeLockHelper;

import java.util.Timer;

public class BTReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    WakeLockHelper.acquirePartialWakeLock(context);
    RefreshTimerTask timerTask = new RefreshTimerTask(this);
    new Timer().schedule(timerTask, 5000L);
    intent.setClass(context, BTService.class);
    context.startService(intent); 	
  }	
}
