package com.midador.languagematcher;

import java.util.TimerTask;

import com.midador.core.WakeLockHelper;

class RefreshTimerTask extends TimerTask {
    final BTReceiver receiver;

    RefreshTimerTask(BTReceiver receiver0) {
        receiver = receiver0;
    }

    @Override
    public void run() {
        // When the timer fires, the partial wake lock is released.
        WakeLockHelper.releasePartialWakeLock();
    }
}
