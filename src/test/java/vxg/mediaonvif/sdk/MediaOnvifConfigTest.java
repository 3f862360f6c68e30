/*
 * Checks that MediaOnvifConfig.print logs a non-empty password as asterisks and an empty one as
 * nothing after the label.
 */
package vxg.mediaonvif.sdk;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaOnvifConfigTest {

    private static String printedPassword(String password) {
        MediaOnvifConfig config = new MediaOnvifConfig();
        config.setconnectionPassword(password);
        ShadowLog.clear();
        config.print();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MediaOnvifConfig");
        // Clearing the log first keeps earlier output out, so the last message under the tag is
        // taken to be the password line.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void printMasksAPasswordAndShowsAnEmptyOne() {
        assertEquals("\tconnectionPassword: ******", printedPassword("secret"));
        assertEquals("\tconnectionPassword: ", printedPassword(""));
    }
}
