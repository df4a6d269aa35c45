/*
 * When the timer fires, it releases the partial wake lock held through WakeLockHelper.
 */
package com.midador.languagematcher;

import java.util.TimerTask;

import com.midador.core.WakeLockHelper;

class RefreshTimerTask extends TimerTask {
    final BTReceiver receiver;

    RefreshTimerTask(BTReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        WakeLockHelper.releasePartialWakeLock();
    }
}
