/*
 * Checks that SDK log lines land in files of DiskLogStrategy's default folder, tagged HandsetSdk
 * with I/ or E/ by level, and that none are written after enableDebugLogger(false).
 */
package com.lannovio.etc.sdk.core.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannovio.etc.sdk.core.GvHandsetSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private static String readLogs() throws IOException {
        StringBuilder sb = new StringBuilder();
        // A missing folder gives null from listFiles, and readLogs then returns an empty string.
        File[] files = DiskLogStrategy.defaultLogFolder().listFiles();
        if (files != null) {
            for (File f : files) {
                sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    @Test
    public void sdkLogsReachTheDiskUntilDisabled() throws IOException {
        ShadowBuild.setModel("JDN-AL00");
        GvHandsetSDK sdk = GvHandsetSDK.getInstance(RuntimeEnvironment.getApplication());

        // Status 6A82 is logged twice: the raw response at info level and the status code as an
        // error.
        sdk.judgeCosRspStatus(1, new String[]{"6A82"});
        String logs = readLogs();
        assertTrue(logs, logs.contains("I/HandsetSdk: judgeCosRspStatus, cosRsps[0]: 6A82"));
        assertTrue(logs, logs.contains("E/HandsetSdk: judgeCosRspStatus, cos response status code: 6A82"));

        sdk.enableDebugLogger(false);
        sdk.judgeCosRspStatus(1, new String[]{"6B00"});
        assertFalse(readLogs().contains("6B00"));
        // Logging is switched back on so the shared SDK instance is left as it started.
        sdk.enableDebugLogger(true);
    }
}
