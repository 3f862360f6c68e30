/*
 * Drives MediaOnvif through its public calls with one shared callback that appends statuses and
 * frame sizes to thread-safe lists. Most tests call open(), which polls with waitFor until the
 * state reads Opened, and the @After method closes the session whatever state a test left it in.
 */
package vxg.mediaonvif.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vxg.mediaonvif.sdk.MediaOnvif.OnvifNotifyCodes;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifPTZPresetCommands;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifProperties;
import vxg.mediaonvif.sdk.MediaOnvif.OnvifState;

/** The SDK's jobs, through MediaOnvif as an app uses it, on the native stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MediaOnvifTest {

    /**
     * Copy-on-write lists let callbacks append while the test thread reads and compares them.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<Integer> frameSizes = new CopyOnWriteArrayList<>();
    private final MediaOnvif.MediaOnvifCallback callback = new MediaOnvif.MediaOnvifCallback() {
        public int Status(int status) {
            statuses.add(status);
            return 0;
        }

        public int OnReceiveData(ByteBuffer videoBuffer, int videoBufferSize, long pts) {
            // Records the size only when the buffer's capacity equals the reported size, and -1
            // otherwise, so one list comparison checks both.
            frameSizes.add(videoBuffer.capacity() == videoBufferSize ? videoBufferSize : -1);
            return 0;
        }
    };
    private final MediaOnvif onvif = new MediaOnvif(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        // Also runs after tests that never opened or that already closed, so Close must accept
        // those states.
        onvif.Close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 × 50 ms, about five seconds; the assert below checks once more, so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static MediaOnvifConfig config(String address) {
        MediaOnvifConfig config = new MediaOnvifConfig();
        config.setconnectionIP_ADDRESS(address);
        config.setconnectionTCP_PORT(8080);
        return config;
    }

    private void open() throws InterruptedException {
        onvif.Open(config("127.0.0.1"), callback);
        waitFor(() -> onvif.getState() == OnvifState.Opened);
    }

    @Test
    public void openConnectsOnACopyOfTheConfigAndIgnoresASecondOpen() throws InterruptedException {
        MediaOnvifConfig config = config("127.0.0.1");
        onvif.Open(config, callback);
        // An empty address makes an open fail, as the next test shows, so reaching Opened proves
        // this change never reached the session.
        config.setconnectionIP_ADDRESS("");
        waitFor(() -> onvif.getState() == OnvifState.Opened);
        // A successful open reports exactly these two statuses, in this order.
        assertEquals(Arrays.asList(4, -999), statuses);

        onvif.Open(config(""), callback);
        // The 300 ms pause gives an ignored Open time to show any effect; state and statuses must
        // stay as they were.
        Thread.sleep(300);
        assertEquals(OnvifState.Opened, onvif.getState());
        assertEquals(Arrays.asList(4, -999), statuses);
    }

    @Test
    public void aFailedOpenEndsClosedAndOpenWorksAgain() throws InterruptedException {
        onvif.Open(config(""), callback);
        // The worker field going null marks that the failed open's worker has finished.
        waitFor(() -> onvif.mOnvifThread == null);
        assertEquals(6, (int) statuses.get(0));
        assertEquals(OnvifState.Closed, onvif.getState());
        open();
    }

    @Test
    public void playPauseAndStopChangeTheState() throws InterruptedException {
        // Play before any open leaves the state Closed.
        onvif.Play();
        assertEquals(OnvifState.Closed, onvif.getState());
        open();
        onvif.Play();
        assertEquals(OnvifState.Started, onvif.getState());
        onvif.Pause();
        assertEquals(OnvifState.Paused, onvif.getState());
        onvif.Stop();
        assertEquals(OnvifState.Stopped, onvif.getState());
        // Play, Pause and Stop each add one status after the two from the open.
        assertEquals(Arrays.asList(4, -999, 14, 15, 16), statuses);
    }

    @Test
    public void playingHandsOnFramesOfTheEncoderSize() throws InterruptedException {
        open();
        onvif.setPropInt(OnvifProperties.PP_PROPERTY_VIDEO_ENCODER_WIDTH.val(), 8);
        onvif.setPropInt(OnvifProperties.PP_PROPERTY_VIDEO_ENCODER_HEIGHT.val(), 4);
        onvif.Play();
        waitFor(() -> frameSizes.size() >= 2);
        // With the encoder set to 8 × 4, each of the first two frames holds 48 bytes, which is 8 ×
        // 4 × 3 / 2.
        assertEquals(Arrays.asList(48, 48), frameSizes.subList(0, 2));
    }

    @Test
    public void propertiesAreSetAndReadBack() throws InterruptedException {
        // Before an open, getters give -1 or null and setters give UNKNOWN_ERROR.
        assertEquals(-1, onvif.getPropInt(OnvifProperties.PP_PROPERTY_RTSP_PORT));
        assertNull(onvif.getPropString(OnvifProperties.PP_PROPERTY_MODEL));
        assertEquals(OnvifNotifyCodes.UNKNOWN_ERROR, onvif.setPropString(OnvifProperties.PP_PROPERTY_MODEL, "x"));
        assertEquals(OnvifNotifyCodes.UNKNOWN_ERROR, onvif.setPropInt(OnvifProperties.PP_PROPERTY_RTSP_PORT.val(), 1));
        open();
        assertEquals(OnvifNotifyCodes.OK, onvif.setPropInt(OnvifProperties.PP_PROPERTY_RTSP_PORT.val(), 554));
        assertEquals(OnvifNotifyCodes.OK, onvif.setPropString(OnvifProperties.PP_PROPERTY_MODEL, "cam"));
        assertEquals(554, onvif.getPropInt(OnvifProperties.PP_PROPERTY_RTSP_PORT));
        assertEquals("cam", onvif.getPropString(OnvifProperties.PP_PROPERTY_MODEL));
        // Because setPropInt takes a raw int, an id such as 37 can be passed; it is rejected with
        // OUT_OF_RANGE_ERROR.
        assertEquals(OnvifNotifyCodes.OUT_OF_RANGE_ERROR, onvif.setPropInt(37, 1));
    }

    private int[] moves() {
        // Returns the four move results in a fixed order so one string comparison checks them all.
        return new int[] { onvif.PTZControl(1, 1000, 0.5f, 0.5f, 0f),
                onvif.PTZRelativeMove(1, 0.1f, 0.1f, 1, 1f, 1f, 0f),
                onvif.PTZAbsoluteMove(1, 0f, 0f, 1, 1f, 1f, 0f), onvif.PTZStop(1, 1) };
    }

    @Test
    public void ptzMovesAndPresets() throws InterruptedException {
        // Every move gives -1 before an open and 0 after it.
        assertEquals("[-1, -1, -1, -1]", Arrays.toString(moves()));
        assertEquals(-1, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_SET, 1));
        open();
        assertEquals("[0, 0, 0, 0]", Arrays.toString(moves()));
        assertEquals(0, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_SET, 1));
        assertEquals(0, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_GOTO, 1));
        // GET_NUM reports the preset count: one, after preset 1 was set.
        assertEquals(1, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_GET_NUM, 0));
        assertEquals(0, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_REMOVE, 1));
        // After removal, going to preset 1 fails with -1.
        assertEquals(-1, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_GOTO, 1));
        // Going home fails until SET_HOME has run, then succeeds.
        assertEquals(-1, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_GOTO_HOME, 0));
        assertEquals(0, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_SET_HOME, 0));
        assertEquals(0, onvif.PTZPreset(OnvifPTZPresetCommands.PRESET_COMMAND_GOTO_HOME, 0));
    }

    @Test
    public void closeAndOnDestroyBlockUntilTheWorkerHasTornDown() throws InterruptedException {
        open();
        onvif.Close();
        // These checks run right after Close returns, with no waiting, so Close must block until
        // teardown ends, the instance field is cleared and status 8 has been reported.
        assertEquals(OnvifState.Closed, onvif.getState());
        assertNull(MediaOnvif.onvif_inst);
        assertEquals(8, (int) statuses.get(statuses.size() - 1));
        // A second Close on a closed session must return, and a new open must still work
        // afterwards.
        onvif.Close();
        open();
        // onDestroy must also leave the state Closed by the time it returns.
        onvif.onDestroy();
        assertEquals(OnvifState.Closed, onvif.getState());
    }

    @Test
    public void aNotifyBeforeTheWaitIsKeptAndEachWaitUsesOne() throws InterruptedException {
        SystemUtils.WaitNotify waitNotify = new SystemUtils.WaitNotify();
        Thread waiter = new Thread(() -> {
            waitNotify.wait("first");
            waitNotify.wait("second");
        });
        // Notifying before the waiter starts leaves one permit, so the first wait passes at once.
        waitNotify.notify("before the wait");
        waiter.start();
        waiter.join(500);
        // The second wait has no permit, so the thread is still blocked after 500 ms.
        assertTrue(waiter.isAlive());
        waitNotify.notify("after");
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }
}
