/*
 * Routes messages posted to the activity's handler: code 28 calls restartAds, and every other code
 * is passed to the current call state if one exists. Messages arriving after the activity has been
 * garbage-collected are ignored.
 */
package com.midador.languagematcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler {
    /**
     * Held weakly so that queued messages do not keep the activity alive; get() returns null once
     * it has been collected.
     */
    private final WeakReference activityRef;

    public ActivityHandler(Activity activity) {
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast requires that the Activity given to the constructor is a BTRtcActivity.
        BTRtcActivity activity = (BTRtcActivity)activityRef.get();
        if (activity != null) {
            if (msg.what == 28) {
                activity.restartAds();
            } else if (activity.callState != null) {
                activity.callState.handleMessage(msg);
            }
        }
    }
}
