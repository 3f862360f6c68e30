/*
 * Loads the SDK's native library and provides WaitNotify, a one-permit-per-signal hand-off built
 * on a semaphore that starts with no permits.
 */
package vxg.mediaonvif.sdk;

import android.util.Log;

import java.util.concurrent.Semaphore;

/**
 * Loading of the native library, and the hand-shake between Open and its worker thread.
 */
class SystemUtils {

    private static final String TAG = "SystemUtils";

    /**
     * Loads the SDK's native library, libmediaonvif.so.
     */
    static void loadLibs() {
        System.loadLibrary("mediaonvif");
        Log.v(TAG, "Library mediaonvif loaded");
    }

    /**
     * One waiter, one notifier. A notify that comes before the wait is kept, and each wait uses up
     * one notify.
     */
    static class WaitNotify {

        private final Semaphore notifies = new Semaphore(0);

        void wait(String msg) {
            Log.v(TAG, msg);
            // acquireUninterruptibly keeps blocking through thread interrupts, so only a notify
            // can end a wait.
            notifies.acquireUninterruptibly();
        }

        void notify(String msg) {
            Log.v(TAG, msg);
            notifies.release();
        }
    }
}
