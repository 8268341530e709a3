// Stand-in for the device SDK's copy JobInfo: one entry of the copy job list.
package jp.co.velralio.ssdk.wrapper.rws.service.copy;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;

public class JobInfo extends Element {

    JobInfo(Map<String, Object> values) {
        super(values);
    }

    /**
     * "pending", "processing", "processing_stopped", "completed", ...
     */
    public String getJobStatus() {
        return getStringValue("jobStatus");
    }
}
