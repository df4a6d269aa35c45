/*
 * Launcher activity that forwards to MainActivity and then finishes. On an emulator it shows a
 * toast and finishes without forwarding. It also finishes without forwarding when the app's task
 * already holds more than one activity. BTService also calls countAppTasks to decide whether to
 * run commands.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import com.midador.core.AppUtils;

import java.util.List;

public class BTStartup extends Activity {
  /**
   * Scans up to 1024 running tasks and returns the activity count of the first task whose base
   * activity belongs to this package, or 0 when there is none.
   */
  public static int countAppTasks(Context context) {
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1024);
    if (!tasks.isEmpty()) {
      final String packageName = context.getPackageName();
      final int size = tasks.size();
      for (int i = 0; i < size; i++) {
        ActivityManager.RunningTaskInfo task = tasks.get(i);
        if (packageName.equals(task.baseActivity.getPackageName())) {
          return task.numActivities;
        }
      }
    }
    return 0;
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (AppUtils.isEmulator()) {
    	Toast.makeText(getApplicationContext(), "emulator!", Toast.LENGTH_SHORT).show();
    	finish();
    	return;
    }
    // A count above one means other activities are already in the app's task, so no new
    // MainActivity is started.
    if (countAppTasks(getApplicationContext()) > 1) {
    	finish();
    	return;
    }
    Intent intent = new Intent(getApplicationContext() , MainActivity.class);
    startActivity(intent);
    finish();
  } 
}
