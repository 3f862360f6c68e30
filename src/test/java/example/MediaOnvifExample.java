/*
 * Builds a connection config from system properties and opens one camera session whose callback
 * logs each status, keeps the last one and counts frames. It then polls until the session opens or
 * reports a failed connect. Only an opened session goes on to set the encoder size, play for a
 * second, set and read a property, move PTZ and presets, and then pause and stop. Close runs on
 * every path.
 */
package example;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vxg.mediaonvif.sdk.MediaOnvif;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifNotifyCodes;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifPTZPresetCommands;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifProperties;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifState;
import vxg.mediaonvif.sdk.MediaOnvifConfig;

/**
 * The SDK's short example: what an app does with one camera session, run in Robolectric, its
 * host. It prints each step and asserts nothing; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaOnvifExample {

    private static void print(String step, Object result) {
        System.out.println("example: " + step + ": " + result);
    }

    @Test
    public void session() throws InterruptedException {
        // Sends android.util.Log output, which Robolectric captures, to standard output so SDK
        // logs appear between the printed steps.
        ShadowLog.stream = System.out;
        // Atomic holders let the anonymous callback change values the test method reads, since
        // inner classes can capture only effectively final locals.
        AtomicInteger frames = new AtomicInteger();
        AtomicInteger lastStatus = new AtomicInteger();

        MediaOnvifConfig config = new MediaOnvifConfig();
        // Each value can be overridden with -Donvif.address, -Donvif.port and so on; a non-numeric
        // port makes Integer.parseInt throw before anything opens.
        config.setconnectionIP_ADDRESS(System.getProperty("onvif.address", "127.0.0.1"));
        config.setconnectionTCP_PORT(Integer.parseInt(System.getProperty("onvif.port", "80")));
        config.setconnectionPath(System.getProperty("onvif.path", ""));
        config.setconnectionUser(System.getProperty("onvif.user", ""));
        config.setconnectionPassword(System.getProperty("onvif.password", ""));

        MediaOnvif onvif = new MediaOnvif(RuntimeEnvironment.getApplication());
        onvif.Open(config, new MediaOnvif.MediaOnvifCallback() {
            public int Status(int status) {
                print("status", status + " " + OnvifNotifyCodes.forValue(status));
                lastStatus.set(status);
                return 0;
            }

            public int OnReceiveData(ByteBuffer videoBuffer, int videoBufferSize, long pts) {
                frames.incrementAndGet();
                return 0;
            }
        });
        // Waits at most 50 × 100 ms, about five seconds, and stops early once the state is Opened
        // or the latest status maps to PNC_CONNECTED_FAILED.
        for (int i = 0; i < 50 && onvif.getState() != OnvifState.Opened
                && OnvifNotifyCodes.forValue(lastStatus.get()) != OnvifNotifyCodes.PNC_CONNECTED_FAILED; i++) {
            Thread.sleep(100);
        }
        print("state after Open", onvif.getState());
        if (onvif.getState() == OnvifState.Opened) {
            // setPropInt takes the raw id from val(), while the string property calls take the
            // enum constant itself.
            print("set width", onvif.setPropInt(OnvifProperties.PP_PROPERTY_VIDEO_ENCODER_WIDTH.val(), 640));
            print("set height", onvif.setPropInt(OnvifProperties.PP_PROPERTY_VIDEO_ENCODER_HEIGHT.val(), 480));
            onvif.Play();
            print("state after Play", onvif.getState());
            // One second of playing gives frames time to arrive; the printed count may still be
            // zero.
            Thread.sleep(1000);
            print("frames received", frames.get());
            print("set model", onvif.setPropString(OnvifProperties.PP_PROPERTY_MODEL, "example camera"));
            print("model read back", onvif.getPropString(OnvifProperties.PP_PROPERTY_MODEL));
            print("PTZ relative move", onvif.PTZRelativeMove(1, 0.1f, 0.1f, 1, 1f, 1f, 0f));
            print("set preset 1", onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_SET, 1));
            print("go to preset 1", onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_GOTO, 1));
            onvif.Pause();
            print("state after Pause", onvif.getState());
            onvif.Stop();
            print("state after Stop", onvif.getState());
        }
        // Reached whether or not the open succeeded.
        onvif.Close();
        print("state after Close", onvif.getState());
    }
}
