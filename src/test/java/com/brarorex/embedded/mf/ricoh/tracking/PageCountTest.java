/*
 * Builds copy, fax and scan detection events by hand and checks the job rows and page total that
 * JobDetailsReconstructor.reconstruct derives from them. Every event carries userID 1 plus the
 * given fields, so only the counting is under test.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Page counting from the device's detection events, as a transaction's jobs are rebuilt from the
 * HDD: a second side turns the last first side of its size into a duplex sheet, fax pages count
 * once per destination, scans add up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageCountTest {

    @Test
    public void sidesPairPerPaperSizeAndFaxPagesCountPerDestination() throws Exception {
        List<TrackingEvent> events = new ArrayList<>();
        events.add(copy("iso_a4", "face1"));
        events.add(copy("iso_a4", "face1"));
        events.add(copy("iso_a3", "face2"));    // no A3 first side: one duplex page all the same
        // Upper case and the Landscape suffix still read as A4, so this second side pairs with the
        // second A4 first side and leaves the first one alone.
        events.add(copy("ISO_A4_Landscape", "face2"));
        // Two pages sent to three destinations: the FAX row below counts 2 × 3 = 6.
        events.add(event(DetectionEvent.COUNT_TYPE_FAX_SEND, "\"count\":2,\"txCount\":3,\"txTime\":9,\"lineType\":\"g3\""));
        events.add(event(DetectionEvent.COUNT_TYPE_SCAN, "\"count\":5,\"colorMode\":\"monochrome\",\"scanSize\":\"iso_a4\""));
        events.add(event(DetectionEvent.COUNT_TYPE_SCAN, "\"count\":2,\"colorMode\":\"monochrome\",\"scanSize\":\"iso_a4\""));

        JobDetails jobs = JobDetailsReconstructor.reconstruct(events);
        // Rows come out as copies, then scans, then fax, even though the fax event came before the
        // scans. The third copy field is true where a second side was counted, and the fourth is
        // true for these monochrome copies. The two scans merge into one row of 5 + 2 = 7.
        assertEquals("[[COPY, A4, false, true, 1], [COPY, A3, true, true, 1], [COPY, A4, true, true, 2], [SCAN, , 7], [FAX, , 6]]",
                jobs.toVectorOfVectors().toString());
        // 1 + 1 + 2 copy pages, plus 7 scanned and 6 faxed, gives 17.
        assertEquals(17, jobs.getTotalPages());
    }

    private static TrackingEvent copy(String paper, String side) throws Exception {
        return event(DetectionEvent.COUNT_TYPE_COPY, "\"count\":1,\"colorMode\":\"monochrome\",\"duplexMode\":\"" + side
                + "\",\"paperSize\":\"" + paper + "\",\"paperType\":\"plain\"");
    }

    private static TrackingEvent event(int countType, String fields) throws Exception {
        return new TrackingEvent(new DetectionEvent(countType, new JSONObject("{\"userID\":\"1\"," + fields + "}")));
    }
}
