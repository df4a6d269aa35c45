/*
 * Holds two process-wide wake locks in static fields: a partial lock that keeps the CPU running,
 * and a screen-bright lock that also turns the screen on. Each acquire method creates and takes
 * its lock only when the field is empty, so repeated calls hold the lock once. The matching
 * release method frees it and clears the field, and calling release without an earlier acquire
 * does nothing.
 */
package com.midador.core;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    private static PowerManager.WakeLock brightWakeLock, partialWakeLock;

    /**
     * Returns a new partial lock each call without storing or acquiring it. Only
     * acquirePartialWakeLock keeps the result.
     */
    public static PowerManager.WakeLock createWakeLock(final Context context) {
        final PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BTWakeLock");
    }

    public static void releaseBrightWakeLock() {
        if(brightWakeLock != null) {
            brightWakeLock.release();
            brightWakeLock = null;
        }
    }

    public static void releasePartialWakeLock() {
        if (partialWakeLock != null) {
            partialWakeLock.release();
            partialWakeLock = null;
        }
    }

    public static void acquirePartialWakeLock(final Context context) {
        if(partialWakeLock == null) {
            partialWakeLock = createWakeLock(context);
            // Acquired with no timeout, so it stays held until releasePartialWakeLock runs.
            partialWakeLock.acquire();
        }
    }

    public static void acquireBrightWakeLock(Context context) {
        if(brightWakeLock == null) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it lit briefly after release. It uses the same tag as the
            // partial lock.
            brightWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "BTWakeLock");
            brightWakeLock.acquire();
        }
    }
}
