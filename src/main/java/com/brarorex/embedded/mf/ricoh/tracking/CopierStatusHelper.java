/*
 * Asks the device copy service for its job list and reports whether any job is active. A job
 * counts as active if its status is pending, processing or processing_stopped, in any letter case.
 * A non-OK response or any exception is logged and gives false, so false means either idle or
 * unknown.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.net.HttpURLConnection;

import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.rws.service.copy.Copy;
import jp.co.velralio.ssdk.wrapper.rws.service.copy.GetJobListResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.copy.JobInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CopierStatusHelper {
    private static final Logger logger = LoggerFactory.getLogger(CopierStatusHelper.class);

    private CopierStatusHelper() {
    }

    public static boolean isCopierRunning() {
        var copy = new Copy();
        var request = new Request();
        try {
            // The response is returned directly, so this method waits for the service before it
            // answers.
            var jobListResponse = copy.getJobList(request);
            if (jobListResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                GetJobListResponseBody body = jobListResponse.getBody();
                boolean running = false;
                if (body != null) {
                    // Null entries and null statuses are skipped, and the first active status ends
                    // the loop. For example, a list of completed, then null, then processing gives
                    // true.
                    for (JobInfo jobInfo : body) {
                        if (jobInfo == null) continue;
                        String status = jobInfo.getJobStatus();
                        if (status == null) continue;
                        // Active statuses: "pending", "processing", "processing_stopped"
                        if ("pending".equalsIgnoreCase(status) ||
                                "processing".equalsIgnoreCase(status) ||
                                "processing_stopped".equalsIgnoreCase(status)) {
                            running = true;
                            break;
                        }
                    }
                }
                logger.debug("Copier - running={}", running);
                return running;
            } else {
                logger.error("Failed to get copier job list: code={}", jobListResponse.getStatusCode());
            }
        } catch (Exception e) {
            logger.error("Failed to get copier job list", e);
        }
        return false;
    }
}
