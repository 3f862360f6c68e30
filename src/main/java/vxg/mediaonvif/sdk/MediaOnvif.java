/*
 * Wraps a native ONVIF client behind a Java facade. Open copies the configuration, stores the
 * callback and starts a MediaOnvifWorker on its own thread, and that worker creates, opens and
 * later tears down the native instance. Every other call reads the worker's single-element
 * onvif_inst array, whose first slot is zero until native init fills it and is zeroed again on
 * teardown. While that slot is zero, those calls return a default result instead of reaching
 * native code. Close sets the worker's finish flag and polls until the worker clears the instance
 * or resets the flag, then drops its references. The nested enums translate between Java constants
 * and the integer codes passed to and returned by the native methods.
 */
package vxg.mediaonvif.sdk;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MediaOnvif {

    private static final String TAG = "MediaOnvif";

    private static final String MEDIA_ONVIF_LIB_VERSION = "5.2.20171005";

    /**
     * Read by getPath and getLicense to reach the package name and assets, so both need a non-null
     * context.
     */
    protected transient Context mContext = null;

    /**
     * Non-null means a worker thread was started. Open does nothing while it is set, and both
     * Close and the worker itself reset it to null.
     */
    protected Thread mOnvifThread = null;
    /**
     * Open waits on this after starting the thread, and the worker notifies it as the first step
     * of run.
     */
    protected SystemUtils.WaitNotify waitStartOpenThread = new SystemUtils.WaitNotify();

    /**
     * The worker reads this once at startup and registers it with native code only if non-null, so
     * it must be assigned before the thread starts.
     */
    public MediaOnvifCallback Callback = null;   // Callback for data/status notifications
    /**
     * Replaced with a copy on each Open that is given a config. The worker reads its IP, port,
     * path, user and password when opening.
     */
    protected MediaOnvifConfig onvifConfig = null; // Properties

    /**
     * Created anew by each Open and dropped by Close; null means no session.
     */
    private MediaOnvifWorker onvifWorker = null;
    /**
     * Static, so one slot is shared by all MediaOnvif objects. The worker points it at its own
     * array just before native open, and Close sets it to null.
     */
    public static long[] onvif_inst;

    /**
     * Load library
     */
    static {
        // Runs once when the class is first loaded, which happens before any instance can call a
        // native method.
        SystemUtils.loadLibs();
    }

    // Name of mode
    public enum OnvifModes {
        /**
         * 0xFFFFFFFF as a Java int is -1, so val() returns -1.
         */
        PP_MODE_ALL(0xFFFFFFFF);

        private final int value;

        OnvifModes(int value) {
            this.value = value;
        }

        public int val() {
            return this.value;
        }
    }

    /**
     * Constructs an MediaOnvif instance and saves the application context for future use
     */
    public MediaOnvif(Context context) {
        Log.v(TAG, "Example Media Onvif version:" + MEDIA_ONVIF_LIB_VERSION);

        // Starts from the empty default configuration, which Open keeps when it is given a null
        // config.
        onvifConfig = new MediaOnvifConfig();

        Log.v(TAG, "MediaOnvif(Context context=" + context + ")");
        mContext = context;
    }

    public MediaOnvifConfig getConfig() {
        return onvifConfig;
    }

    public void setOnvifMode(int val) {
    }

    /**
     * Getting protery/resource by descriptor
     */
    public int getPropInt(OnvifProperties propname) {
        // Shared guard: with no worker, or before native init has filled onvif_inst[0], the call
        // returns -1 without reaching native code. Once open, a property goes down as its integer,
        // e.g. PP_PROPERTY_HTTP_PORT as 25.
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return -1;
        }
        return nativeOnvifGetPropInt(onvifWorker.onvif_inst, propname.val());
    }

    /**
     * Get property as string
     */
    public String getPropString(OnvifProperties propname) {
        // Returns null under the same not-open guard.
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return null;
        }
        return nativeOnvifGetPropString(onvifWorker.onvif_inst, propname.val());
    }

    /**
     * Setting protery/resource by descriptor
     */
    public OnvifNotifyCodes setPropString(OnvifProperties prop, String val) {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return OnvifNotifyCodes.UNKNOWN_ERROR;
        }
        Log.e(TAG, "setPropString java");

        // Native status codes line up with OnvifNotifyCodes values: -5 and 20 map to their codes,
        // while -1 or anything else, say 0, becomes UNKNOWN_ERROR.
        int status = nativeOnvifSetPropString(onvifWorker.onvif_inst, prop.val(), val);

        switch (status) {
            case -5:
                return OnvifNotifyCodes.OUT_OF_RANGE_ERROR;
            case -1:
                return OnvifNotifyCodes.UNKNOWN_ERROR;
            case 20:
                return OnvifNotifyCodes.OK;
            default:
                return OnvifNotifyCodes.UNKNOWN_ERROR;
        }
    }

    /**
     * Opens an ONVIF connection with the specified configuration and callback
     * on a worker thread. Passing null as 'config' keeps the current configuration.
     */

    public synchronized void Open(MediaOnvifConfig config, MediaOnvifCallback callback) {

        // A second Open while a worker thread is recorded is ignored. Open and Close are both
        // synchronized on this object, so the two cannot interleave.
        if (mOnvifThread == null) {

            if (config != null) {
                // Copies rather than keeps the caller's object, so later changes to it do not
                // reach the running worker.
                onvifConfig = new MediaOnvifConfig(config);
            }

            Log.i(TAG, "Open config:" + this);

            // Worker
            onvifWorker = new MediaOnvifWorker(this);

            // Callback
            this.Callback = callback;

            // Start Thread
            mOnvifThread = new Thread(onvifWorker, "MediaOnvifThread");
            // Callback was assigned before this start, which matters because the worker reads
            // owner.Callback inside run.
            mOnvifThread.start();

            // Pairs with the notify the worker sends before nativeOnvifInit. When this returns,
            // the instance may still be zero, and guarded calls keep returning their defaults
            // until init completes.
            waitStartOpenThread.wait("Wait start open thread... ");
        }
    }


    /**
     * Current state of the ONVIF connection
     */
    public OnvifState getState() {
        // Not being open counts as Closed.
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return OnvifState.Closed;
        }
        int nRes = nativeOnvifGetState(onvifWorker.onvif_inst);

        OnvifState res = OnvifState.forValue(nRes);

        // forValue gives null for codes outside 0..6, such as 7, and those are also reported as
        // Closed.
        if (res == null) {
            return OnvifState.Closed;
        }

        return res;
    }

    /**
     * Start play
     */

    public void Play() {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return;
        }
        // The flags argument is always passed as 0.
        nativeOnvifPlay(onvifWorker.onvif_inst, 0);
    }

    /**
     * Stop play
     */
    public void Stop() {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return;
        }
        nativeOnvifStop(onvifWorker.onvif_inst);
    }

    /**
     * Pause play
     */
    public void Pause() {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return;
        }
        nativeOnvifPause(onvifWorker.onvif_inst);
    }

    /**
     * Set property as int
     */
    public OnvifNotifyCodes setPropInt(int prop, int value) {

        if (onvifWorker != null && onvifWorker.onvif_inst != null) {
            int status = this.nativeOnvifSetPropInt(this.onvifWorker.onvif_inst, prop, value);
            Log.i(TAG, "setProp status=" + status);
            // Statuses -5, -1 and 20 map as in setPropString. Any other status, e.g. 0, falls
            // through to UNKNOWN_ERROR below.
            switch (status) {
                case -5:
                    return OnvifNotifyCodes.OUT_OF_RANGE_ERROR;
                case -1:
                    return OnvifNotifyCodes.UNKNOWN_ERROR;
                case 20:
                    return OnvifNotifyCodes.OK;
            }
        }
        // Also reached when there is no worker.
        return OnvifNotifyCodes.UNKNOWN_ERROR;
    }

    /**
     * Synchronous stop object.
     */
    public synchronized void Close() {
        Log.i(TAG, "Start closing...");

        // The worker sets mOnvifThread to null itself when run ends. So once a session has ended
        // on its own, Close returns here and leaves onvifWorker in place.
        if (mOnvifThread == null || onvifWorker == null) {
            Log.e(TAG, "No closing due: " + mOnvifThread + "," + onvifWorker);
            return;
        }

        // Teardown is needed while the thread is still alive or the native instance still exists.
        if (mOnvifThread.isAlive() || onvifWorker != null && onvifWorker.onvif_inst[0] != 0) {
            // finish is volatile and the worker checks it every 200 ms, so the request is seen on
            // its next pass.
            onvifWorker.finish = true;
            try {
                Log.i(TAG, "join to worker thread...");

                // The worker clears the instance and resets 'finish' when done
                while (true) {
                    // Polls every 100 ms with no time limit. Every return path of the worker
                    // zeroes onvif_inst[0] and resets finish to false, and either change ends the
                    // wait.
                    Thread.sleep(100);
                    if ( (onvifWorker.onvif_inst[0] == 0)
                            || (onvifWorker.finish == false) ) {
                        break;
                    }
                }
            } catch (Exception e) {
                // An interrupt here ends the wait early, yet the references below are still
                // cleared.
                Log.e(TAG, "Problem stopping thread: " + e);
            }
        } else {
            // The thread is dead and the instance is zero, so only the references need dropping.
            mOnvifThread = null;
            onvifWorker = null;
            Log.e(TAG, "Already closed." );
            return;
        }

        mOnvifThread = null;
        onvifWorker = null;

        // Clears the static copy too, so it no longer points at this worker's array.
        onvif_inst = null;

        Log.i(TAG, "Closed.");
    }


    //----------------------------- Required events ---------------------------//

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * The only lifecycle hook with a body. Because Close polls, it blocks until the worker has
     * ended.
     */
    public void onDestroy() {
        Close();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onLowMemory() {
    }

    // PTZ control
    public int PTZControl(int PanTiltFlag, int Timeout, float PanTilt_x, float PanTilt_y, float Zoom) {
        // PTZ calls return -1 when not open; otherwise they return the native result unchanged.
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return -1;
        }
        return nativeOnvifPTZControl(onvifWorker.onvif_inst, PanTiltFlag,
                Timeout, PanTilt_x, PanTilt_y, Zoom);
    }

    public int PTZRelativeMove(int shift_flag, float shift_x, float shift_y,
                               int speed_flag, float speed_x, float speed_y, float Zoom) {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return -1;
        }
        return nativeOnvifPTZRelativeMove(onvifWorker.onvif_inst,
                shift_flag, shift_x, shift_y,
                speed_flag, speed_x, speed_y, Zoom);
    }

    public int PTZAbsoluteMove(int pos_flag, float pos_x, float pos_y,
                               int speed_flag, float speed_x, float speed_y, float Zoom) {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return -1;
        }
        return nativeOnvifPTZAbsoluteMove(onvifWorker.onvif_inst,
                pos_flag, pos_x, pos_y,
                speed_flag, speed_x, speed_y, Zoom);
    }

    public int PTZStop(int PanTilt, int Zoom) {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return -1;
        }
        return nativeOnvifPTZStop(onvifWorker.onvif_inst, PanTilt, Zoom);
    }

    // Do PTZ preset command with number of preset
    public int PTZPreset(OnvifPTZPresetCommands command, int num) {
        if (onvifWorker == null || onvifWorker.onvif_inst[0] == 0) {
            return -1;
        }
        // The command goes down as its integer, e.g. PRESET_COMMAND_GOTO as 2, alongside the
        // preset number.
        return nativeOnvifPTZPreset(onvifWorker.onvif_inst, command.val(), num);
    }

    //----------------------------- Native connector --------------------------//

    public native long nativeOnvifInit(long[] onvif_inst, MediaOnvif onvifWriter);

    /**
     * Each native method takes the whole single-element array, not its value, so native code can
     * write slot 0. Only native init ever makes it nonzero; Java code only zeroes it.
     */
    public native int nativeOnvifSetCallback(long[] onvif_inst,
                                         MediaOnvifCallback mediaOnvifCallback);

    public native int nativeOnvifOpen(long[] onvif_inst, String IPAddress,
                                  int TcpPort, String Path, String Username, String Password);

    /**
     * The worker calls close before uninit on both its failed-open path and its normal end.
     */
    public native int nativeOnvifClose(long[] onvif_inst);

    /**
     * Polled by the worker; a nonzero result ends its wait loop.
     */
    public native int nativeOnvifIsPlaying(long[] onvif_inst);

    public native int nativeOnvifGetState(long[] onvif_inst);

    public native int nativeOnvifUninit(long[] onvif_inst);

    public native int nativeOnvifSetOptions(long[] onvif_inst, int flags);

    public native int nativeOnvifPlay(long[] onvif_inst, int flags);

    public native int nativeOnvifPause(long[] onvif_inst);

    public native int nativeOnvifStop(long[] onvif_inst);

    public native int nativeOnvifGetPropInt(long[] onvif_inst, int propname);

    public native String nativeOnvifGetPropString(long[] onvif_inst, int propname);

    public native int nativeOnvifPTZControl(long[] onvif_inst, int PanTiltFlag,
                                        int Timeout, float PanTilt_x, float PanTilt_y, float Zoom);

    public native int nativeOnvifPTZRelativeMove(long[] onvif_inst, int shift_flag,
                                             float shift_x, float shift_y, int speed_flag,
                                             float speed_x, float speed_y, float Zoom);

    public native int nativeOnvifPTZAbsoluteMove(long[] onvif_inst, int pos_flag,
                                             float pos_x, float pos_y, int speed_flag,
                                             float speed_x, float speed_y, float Zoom);

    public native int nativeOnvifPTZStop(long[] onvif_inst, int PanTilt,
                                     int Zoom);

    public native int nativeOnvifPTZPreset(long[] onvif_inst, int command, int num);

    public native int nativeOnvifSetPropInt(long[] inst, int prop, int propval);

    public native int nativeOnvifSetPropString(long[] inst, int prop,
                                           String propval);

    //----------------------------- Internal routines -------------------------//

    // Package name as a slash-separated path
    protected String getPath() {
        // For example, com.example.app becomes com/example/app, and an empty package name gives an
        // empty string.
        String name = mContext.getPackageName();
        if (name.isEmpty()) {
            return "";
        }
        return name.replace('.', '/');
    }

    // Reads the license key from the "license" asset
    protected String getLicense() {
        // Returns an empty string if the asset cannot be opened or read, because the IOException
        // is caught here.
        String license = "";
        try {
            InputStream is = mContext.getAssets().open("license");
            if (is != null) {
                Log.v(TAG, "License file found");
                // The buffer is sized from available() and filled by a single read call. The bytes
                // are decoded with the platform default charset.
                byte[] buf = new byte[is.available()];
                is.read(buf);
                license = new String(buf);
                Log.v(TAG, "License key loaded");
            } else {
                Log.v(TAG, "License file no found!");
                license = "";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return license.replace('.', '/');
    }

    /**
     * Enum with available states
     */
    public static enum OnvifState {

        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private final int value;

        private OnvifState(int value) {
            this.value = value;
        }

        /**
         * Built once in the static block from values(), mapping each code to its constant, e.g. 2
         * to Started.
         */
        private static final Map<Integer,OnvifState> typesByValue =
                new HashMap<Integer,OnvifState>();

        static {
            for (OnvifState type : OnvifState.values()) {
                typesByValue.put(type.value, type);
            }
        }

        /**
         * Returns null for an int with no constant rather than throwing.
         */
        public static OnvifState forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(OnvifState type) {
            return type.value;
        }
    }

    /**
     * Enum with PTZ preset commands
     */
    public enum OnvifPTZPresetCommands {
        PRESET_COMMAND_REMOVE(0),
        PRESET_COMMAND_SET(1),
        PRESET_COMMAND_GOTO(2),
        PRESET_COMMAND_GET_NUM(3),
        PRESET_COMMAND_SET_HOME(4),
        PRESET_COMMAND_GOTO_HOME(5),;

        private final int value;

        OnvifPTZPresetCommands(int value) {
            this.value = value;
        }

        public int val() {
            return this.value;
        }
    }

    public enum OnvifProperties {
        PP_PROPERTY_LASTERROR(0),
        PP_PROPERTY_PROFILES(1),
        PP_PROPERTY_CUR_PROFILE(2),
        PP_PROPERTY_PROFILES_SIZE(3),
        PP_PROPERTY_CUR_VIDEO_ENCODER_PROPERTIES(4),
        PP_PROPERTY_VIDEO_ENCODER_NAME(5),
        PP_PROPERTY_VIDEO_ENCODER_HEIGHT(6),
        PP_PROPERTY_VIDEO_ENCODER_WIDTH(7),
        PP_PROPERTY_VIDEO_ENCODER_MPEG4FLAG(8),
        PP_PROPERTY_VIDEO_ENCODER_H264FLAG(9),
        PP_PROPERTY_VIDEO_ENCODER_RATECONTROLFLAG(10),
        PP_PROPERTY_VIDEO_ENCODER_H264PROFILE(11),
        PP_PROPERTY_VIDEO_ENCODER_GOVLENGTH(12),
        PP_PROPERTY_VIDEO_ENCODER_BITRATE_LIMIT(13),
        PP_PROPERTY_VIDEO_ENCODER_FRAMERATE_LIMIT(14),
        PP_PROPERTY_VIDEO_ENCODER_MULTICAST_PORT(15),
        PP_PROPERTY_VIDEO_ENCODER_MULTICAST_IPV4_ADDRESS(16),
        PP_PROPERTY_AUDIO_ENCODER_NAME(17),
        PP_PROPERTY_AUDIO_ENCODING(18),
        PP_PROPERTY_AUDIO_ENCODER_SAMPLE_RATE(19),
        PP_PROPERTY_AUDIO_ENCODER_BIT_RATE(20),
        PP_PROPERTY_AUDIO_ENCODER_MULTICAST_PORT(21),
        PP_PROPERTY_AUDIO_ENCODER_MULTICAST_IPV4_ADDRESS(22),
        PP_PROPERTY_HTTP_ENABLED(23),
        PP_PROPERTY_HTTPS_ENABLED(24),
        PP_PROPERTY_HTTP_PORT(25),
        PP_PROPERTY_HTTPS_PORT(26),
        PP_PROPERTY_RTSP_ENABLED(27),
        PP_PROPERTY_RTSP_PORT(28),
        PP_PROPERTY_NETWORK_IPV4_DHCP(29),
        PP_PROPERTY_NETWORK_HWADRESS(30),
        PP_PROPERTY_NETWORK_IPV4_ADDRESS(31),
        PP_PROPERTY_FIRMWAREVERSION(32),
        PP_PROPERTY_HARD_WARE_ID(33),
        PP_PROPERTY_MANUFACTURER(34),
        PP_PROPERTY_MODEL(35),
        PP_PROPERTY_SERIAL_NUMBER(36),;

        private final int propname;

        private OnvifProperties(int propname) {
            this.propname = propname;
        }

        public int val() {
            return this.propname;
        }
    }

    public static enum OnvifNotifyCodes {

        UNKNOWN_ERROR(-1),
        OK(20),
        OUT_OF_RANGE_ERROR(-5),
        PLP_TRIAL_VERSION(-999),
        PLP_BUILD_STARTING(1),
        PLP_BUILD_SUCCESSFUL(2),
        PLP_BUILD_FAILED(3),
        PLP_CONNECTED_SUCCESSFUL(4),
        PLP_CONNECTED_AUTH_FAILED(5),
        PNC_CONNECTED_FAILED(6),
        PLP_CLOSE_SUCCESSFUL(8),
        PLP_PLAY_PLAY(14),
        PLP_PLAY_PAUSE(15),
        PLP_PLAY_STOP(16),
        ;

        private final int value;

        private OnvifNotifyCodes(int value) {
            this.value = value;
        }

        private static final Map<Integer, OnvifNotifyCodes> typesByValue = new HashMap<Integer, OnvifNotifyCodes>();

        static {
            for (OnvifNotifyCodes type : OnvifNotifyCodes.values()) {
                typesByValue.put(type.value, type);
            }
        }

        /**
         * Unmapped ints, such as 0, give null.
         */
        public static OnvifNotifyCodes forValue(int value) {
            return typesByValue.get( value );
        }

        public static int forType(OnvifNotifyCodes type) {
            return type.value;
        }

    }

    /**
     * Handed to native code by the worker through nativeOnvifSetCallback, provided it was set
     * before the thread started.
     */
    public interface MediaOnvifCallback {

        public int Status(int status);

        public int OnReceiveData(ByteBuffer videoBuffer, int videoBufferSize, long pts);


    }
}
