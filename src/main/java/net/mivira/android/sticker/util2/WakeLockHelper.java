/*
 * Keeps one static full wake lock that turns the screen on when acquired and keeps it on briefly
 * after release. acquireWakeLock and releaseWakeLock are used as a pair around short work.
 */
package net.mivira.android.sticker.util2;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockHelper {

    private static PowerManager.WakeLock wakeLock;

    public static void acquireWakeLock(Context context) {
        // A lock still held from an earlier call is released before the static field is replaced,
        // so at most one lock is held at a time.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        int levelAndFlags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(levelAndFlags, "WakeLocker");
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        } else {
            wakeLock = null;
        }
    }
}
