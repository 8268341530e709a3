/*
 * Checks the scanningInterface bridge against DeviceScanFiles, which holds scans as lists of
 * pages, and BackEndStandIn, which records uploads and notifications per job id. The bridge is
 * called on the page's thread through Panel.fromPage. The asynchronous variant returns at once, so
 * the tests run the panel until the notification or the deletion shows.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceScanFiles;
import standin.server.BackEndStandIn;

/**
 * Scan to server (A18): the page's scanningInterface calls fetch each scanned page from the
 * device's scan directory, post it to the server's upload URL, delete the scan and notify the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ScanToServerTest {
    /**
     * Each page has distinct bytes, so the order of the uploads can be checked.
     */
    private static final byte[] PAGE_1 = "page one".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PAGE_2 = "page two".getBytes(StandardCharsets.UTF_8);
    private BackEndStandIn backEnd;
    private ScanningJsInterface scanning;

    @Before
    public void startConfigured() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        scanning = Panel.bridge("scanningInterface");
        DeviceScanFiles.start();
    }

    @After
    public void cleanUp() throws Exception {
        DeviceScanFiles.stop();
        backEnd.stop();
        Panel.cleanUp();
    }

    @Test
    public void eachPageGoesToTheServerThenTheScanIsDeletedAndTheServerNotified() throws Exception {
        String scan = DeviceScanFiles.addScan(PAGE_1, PAGE_2);

        Panel.fromPage(() -> {
            // Two pages, with an upload URL and a notify URL for the same job id.
            scanning.uploadJobInlineFinishAndDeleteAsync(scan, 2, backEnd.scanUploadUrl("job-1"), "job-1",
                    backEnd.scanNotifyUrl("job-1"));
            return null;
        });
        Panel.runUntilTrue(() -> backEnd.scanNotified.contains("job-1"));
        // One upload per page, in page order.
        assertEquals(2, backEnd.scanUploads.get("job-1").size());
        assertArrayEquals(PAGE_1, backEnd.scanUploads.get("job-1").get(0));
        assertArrayEquals(PAGE_2, backEnd.scanUploads.get("job-1").get(1));
        assertFalse(DeviceScanFiles.exists(scan));
    }

    @Test
    public void aFailedUploadReturnsFalseAndTheServerIsNotNotified() throws Exception {
        // A page the device does not have.
        String scan = DeviceScanFiles.addScan(PAGE_1);
        // Asked for two pages of a one-page scan, the synchronous call returns false after the
        // first page was already posted.
        assertFalse(Panel.fromPage(() -> scanning.uploadJobInline(scan, 2, backEnd.scanUploadUrl("job-2"), "job-2")));
        assertEquals(1, backEnd.scanUploads.get("job-2").size());

        // The server down: the scan is deleted all the same, and nobody is told.
        String second = DeviceScanFiles.addScan(PAGE_1);
        // The server is stopped before the call, so every request to it fails.
        backEnd.stop();
        Panel.fromPage(() -> {
            scanning.uploadJobInlineFinishAndDeleteAsync(second, 1, backEnd.scanUploadUrl("job-3"), "job-3",
                    backEnd.scanNotifyUrl("job-3"));
            return null;
        });
        Panel.runUntilTrue(() -> !DeviceScanFiles.exists(second));
        // Extra panel time, so a notification sent after the deletion would still be recorded.
        Panel.run(Duration.ofMillis(300));
        assertTrue(backEnd.scanNotified.isEmpty());
        // Restarted on its old port, because cleanUp stops the server again.
        backEnd.start(backEnd.getPort());
    }
}
