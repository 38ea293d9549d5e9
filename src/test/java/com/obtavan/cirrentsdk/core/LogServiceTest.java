/*
 * Tests LogService, which appends events as timestamp|EVENT|message lines to the obtavan_log file
 * in the app's files directory and uploads the file's text to the cloud under an app id. The file
 * is gone once the upload has been sent. Completion is detected by the file disappearing, and
 * cloud.logs holds what arrived for each app id. A cancelled upload keeps the file and adds a
 * CLOUD-CONNECTION-ERROR entry to it.
 */
package com.obtavan.cirrentsdk.core;

import static com.obtavan.cirrentsdk.core.TestHosts.context;
import static com.obtavan.cirrentsdk.core.TestHosts.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
    private CloudStandIn cloud;
    /**
     * All three tests read and write this one file.
     */
    private final File file = new File(context().getFilesDir(), "obtavan_log");

    @Before
    public void setUp() throws Exception {
        cloud = TestHosts.cloud();
        cloud.tokens.put("user-token", "");
        TestHosts.connectToWifi("home", "aa:bb:cc:dd:ee:01");
    }

    @Test
    public void uploadsTheLogAndDeletesTheFile() throws Exception {
        LogService.getLogService().addLog(context(), LogEvent.SEARCH_START, "Starting to search devices");
        LogService.getLogService().addLog(context(), LogEvent.DEBUG, "second");
        String text = read();
        // Each line starts with an ISO-like timestamp, and event names appear with hyphens:
        // SEARCH_START is written as SEARCH-START.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\dT[^|]+\\|SEARCH-START\\|Starting to search devices\n"
                + "[^|]+\\|DEBUG\\|second\n"));

        LogService.getLogService().sendLogs(context(), "app-1", "user-token");
        until(() -> !file.exists());
        // The uploaded text equals the file as it stood before sending.
        assertEquals(text, cloud.logs.get("app-1"));
    }

    @Test
    public void aNewServiceUploadsTheLogThatAnEarlierRunLeft() throws Exception {
        Files.write(file.toPath(), "2026-01-01T00:00:00.000+0000|DEBUG|earlier\n".getBytes());
        // Clearing the static field makes getLogService build a new instance, which still uploads
        // the hand-written file, so the upload reads the file rather than entries held in memory.
        ReflectionHelpers.setStaticField(LogService.class, "logService", null);
        LogService.getLogService().sendLogs(context(), "app-1", "user-token");
        until(() -> !file.exists());
        assertEquals("2026-01-01T00:00:00.000+0000|DEBUG|earlier\n", cloud.logs.get("app-1"));
    }

    @Test
    public void aCancelledUploadKeepsTheFile() throws Exception {
        LogService.getLogService().addLog(context(), LogEvent.DEBUG, "kept");
        // While the stand-in's lock is held, the upload stays in flight.
        synchronized (cloud) {
            LogService.getLogService().sendLogs(context(), "app-1", "user-token");
            LogService.getLogService().cancelLogRequest();
            // The wait stays inside the lock, because releasing it first would let the upload
            // finish and delete the file.
            until(() -> read().contains("CLOUD-CONNECTION-ERROR"));
        }
        assertTrue(read().contains("|DEBUG|kept\n"));
    }

    /**
     * Turns a failed read into an AssertionError so callers, including lambdas, need no checked
     * exception.
     */
    private String read() {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
