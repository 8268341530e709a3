// Stand-in for the device SDK's printer JobInfo: one entry of the printer job list.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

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

    /**
     * The user the job was submitted as.
     */
    public String getUserName() {
        return getStringValue("userName");
    }
}
