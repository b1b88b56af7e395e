/*
 * Checks how failed log uploads are kept: a failed upload renames the pending zip with a rising
 * retry count, and the zip is removed on its third failure or once it is more than two days old.
 * The helper queues HTTP 500 answers on the mock server, starts an upload through the plugin and
 * waits until the sorted zip folder names match a pattern.
 */
package com.zalrevio.fastlib.utils;

import static com.zalrevio.plugin.MFastLogTest.dir;
import static com.zalrevio.plugin.MFastLogTest.drain;
import static com.zalrevio.plugin.MFastLogTest.until;
import static org.junit.Assert.assertTrue;

import com.zalrevio.AppRule;
import com.zalrevio.plugin.MFastLogTest;

import java.io.File;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadMgrTest {

    private final MockWebServer server = MFastLogTest.server();

    @After
    public void shutdown() throws Exception {
        AppRule.close();
        server.shutdown();
    }

    /**
     * Returns the zip names once their sorted, space-joined list matches expected; an empty folder
     * joins to an empty string, so a pattern of "" waits for every zip to be gone.
     */
    private String[] failedUpload(AppRule app, int failures, String expected) throws Exception {
        for (int i = 0; i < failures; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        app.exec("MFastLog", "startUploadLog");
        drain();
        until(() -> {
            String[] names = dir("zip").list();
            Arrays.sort(names);
            return String.join(" ", names).matches(expected);
        });
        return dir("zip").list();
    }

    @Test
    public void aFailedZipIsRenamedForRetryAndDeletedOnTheThirdFailureOrAfterTwoDays() throws Exception {
        AppRule app = MFastLogTest.start(server, "event");
        app.exec("MFastLog", "writeToFile", "a", "event");
        String first = failedUpload(app, 1, "event_\\d+_\\d+retry_count_1\\.zip")[0];
        // 49 hours back (49 * 3600 * 1000 = 176,400,000 ms) puts the first zip past the two-day
        // limit before the next round.
        assertTrue(new File(dir("zip"), first).setLastModified(System.currentTimeMillis() - 49 * 3600 * 1000L));

        app.exec("MFastLog", "writeToFile", "b", "event");
        // Still a single zip at retry count 1 but under another name, so the back-dated one was
        // removed rather than retried.
        String second = failedUpload(app, 2, "event_\\d+_\\d+retry_count_1\\.zip")[0];
        assertTrue(!second.equals(first));
        failedUpload(app, 1, "event_\\d+_\\d+retry_count_2\\.zip");
        failedUpload(app, 1, "");
    }
}
