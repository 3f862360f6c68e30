/*
 * Runs one native ONVIF session on its own thread. It signals the waiting Open, initialises the
 * native instance, registers the callback and opens the connection with the owner's configuration.
 * While open it polls every 200 ms until Close sets finish, the thread is interrupted, or the
 * playing check returns nonzero; then it closes and uninitialises. Each return path zeroes
 * onvif_inst[0], resets finish to false and clears owner.mOnvifThread, which is what Close waits
 * for.
 */
package vxg.mediaonvif.sdk;

import android.util.Log;

class MediaOnvifWorker implements Runnable {

    private static final String TAG = "MediaOnvifWorker";

    /**
     * Slot 0 is written by nativeOnvifInit, and 0 means no native instance. MediaOnvif reads this
     * array directly.
     */
    public long[] onvif_inst = { 0 };
    /**
     * Volatile because Close sets it from another thread. The worker sets it back to false on exit
     * to signal completion.
     */
    public volatile boolean finish = false;

    private MediaOnvif owner = null;

    public MediaOnvifWorker(MediaOnvif owner) {
        this.onvif_inst[0] = 0;
        this.owner = owner;
    }

    public void run() {

        Log.i(TAG, "MediaOnvifWorker starting");

        // Sent before init, so Open can return while the instance is still being created.
        owner.waitStartOpenThread.notify("Notify start open thread... ");

        long rc = owner.nativeOnvifInit(this.onvif_inst, this.owner);

        // Aborts if init left no instance, or if Close already asked to finish during init.
        if (this.onvif_inst[0] == 0 || finish) {
            owner.nativeOnvifUninit(this.onvif_inst);
            this.onvif_inst[0] = 0;
            finish = false;
            owner.mOnvifThread = null;
            Log.e(TAG, "MediaOnvifWorker init failed");
            return;
        }

        if (owner.Callback != null) {
            Log.i(TAG, "set callback: " + owner.Callback);
            owner.nativeOnvifSetCallback(this.onvif_inst, owner.Callback);
            Log.i(TAG, "return set callback ");
        }

        owner.onvifConfig.print();

        Log.i(TAG, "before nativeOnvifSetOptions ");
        owner.nativeOnvifSetOptions(this.onvif_inst, 111);
        Log.i(TAG, "getPath() ->  " + owner.getPath());

        MediaOnvif.onvif_inst = this.onvif_inst;

        rc = owner.nativeOnvifOpen(this.onvif_inst,
                owner.onvifConfig.getconnectionIP_ADDRESS(), owner.onvifConfig.getconnectionTCP_PORT(),
                owner.onvifConfig.getconnectionPath(), owner.onvifConfig.getconnectionUser(), owner.onvifConfig.getconnectionPassword());

        // rc 0 means the connection opened. A finish request that arrived during open also takes
        // the failure path.
        if (rc == 0 && !finish) {
            Log.i(TAG, "MediaOnvifWorker started");
            // Check finish
            while (!finish) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is treated as a stop request.
                    finish = true;
                    break;
                }
                if (finish) {
                    break;
                }
                rc = owner.nativeOnvifIsPlaying(this.onvif_inst);
                if (rc != 0) {
                    break;
                }
            }
        } else {
            owner.nativeOnvifClose(this.onvif_inst);
            owner.nativeOnvifUninit(this.onvif_inst);
            this.onvif_inst[0] = 0;
            finish = false;
            owner.mOnvifThread = null;
            Log.e(TAG, "MediaOnvifWorker failed open.");
            return;
        }

        // Normal end: close and uninit, then the same reset as on the failure paths.
        owner.nativeOnvifClose(this.onvif_inst);

        owner.nativeOnvifUninit(this.onvif_inst);
        this.onvif_inst[0] = 0;
        finish = false;
        owner.mOnvifThread = null;

        Log.i(TAG, "MediaOnvifWorker finish: " + finish);

    }
}
