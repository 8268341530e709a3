/*
 * Wraps a decoded JSON response body, held as a map, and gives typed read access to its capability
 * sections. Each object getter looks up one key and, when a nested object is present, wraps that
 * submap in a new view class. The job status capability branches further into four per-stage
 * sections: scanningInfo, filingInfo, ocringInfo and sendingInfo. Nothing here caches, so each
 * object getter call builds a fresh wrapper.
 */
package jp.co.velralio.ssdk.wrapper.rws.service.scanner;

import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.CapabilityElement;
import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetCapabilityResponseBody extends Element implements ResponseBody {

    /**
     * Package-private, so only code in this package builds the body from a decoded map.
     */
    GetCapabilityResponseBody(Map<String, Object> jsonNode) {
        super(jsonNode);
    }

    private static final String KEY_JOB_SETTING_CAPABILITY = "jobSettingCapability";
    /**
     * Returns null rather than an empty wrapper when the jobSettingCapability object is absent, so
     * callers must null-check; a new Capability is built on each call.
     */
    public Capability getJobSettingCapability() {
        Map<String, Object> map = getObjectValue(KEY_JOB_SETTING_CAPABILITY);
        if (map == null)
            return null;
        return new Capability(map);
    }

    private static final String KEY_JOB_STATUS_SETTING_CAPABILITY = "jobStatusSettingCapability";
    /**
     * Same null-or-wrap pattern as above, for the status capability whose nested sections are read
     * through the inner classes below.
     */
    public JobStatusSettingCapability getJobStatusSettingCapability() {
        Map<String, Object> map = getObjectValue(KEY_JOB_STATUS_SETTING_CAPABILITY);
        if (map == null)
            return null;
        return new JobStatusSettingCapability(map);
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing response body; outside code
     * cannot construct it directly because its constructor is package-private.
     */
    public class JobStatusSettingCapability extends CapabilityElement {

        JobStatusSettingCapability(Map<String, Object> jsonNode) {
            super(jsonNode);
        }

        private static final String KEY_JOB_STATUS = "jobStatus";
        /**
         * Reads this section's own jobStatus list; each per-stage section below also carries a
         * jobStatus list under the same key name.
         */
        public List<String> getJobStatus() {
            return getArrayValue(KEY_JOB_STATUS);
        }

        private static final String KEY_SCANNING_INFO = "scanningInfo";
        /**
         * Null when scanningInfo is absent; the other three section getters follow the same rule.
         */
        public ScanningInfo getScanningInfo() {
            Map<String, Object> map = getObjectValue(KEY_SCANNING_INFO);
            if (map == null)
            	return null;
            return new ScanningInfo(map);
        }

        private static final String KEY_FILING_INFO = "filingInfo";
        public FilingInfo getFilingInfo() {
            Map<String, Object> map = getObjectValue(KEY_FILING_INFO);
            if (map == null)
            	return null;
            return new FilingInfo(map);
        }

        private static final String KEY_OCRING_INFO = "ocringInfo";
        public OcringInfo getOcringInfo() {
            Map<String, Object> map = getObjectValue(KEY_OCRING_INFO);
            if (map == null)
            	return null;
            return new OcringInfo(map);
        }

        private static final String KEY_SENDING_INFO = "sendingInfo";
        public SendingInfo getSendingInfo() {
            Map<String, Object> map = getObjectValue(KEY_SENDING_INFO);
            if (map == null)
            	return null;
            return new SendingInfo(map);
        }
    }

    /**
     * The four per-stage classes are the same apart from their type, each exposing only a
     * jobStatus list.
     */
    public class ScanningInfo extends CapabilityElement {

        ScanningInfo(Map<String, Object> jsonNode) {
            super(jsonNode);
        }

        private static final String KEY_JOB_STATUS = "jobStatus";
        public List<String> getJobStatus() {
            return getArrayValue(KEY_JOB_STATUS);
        }
    }

    public class FilingInfo extends CapabilityElement {

        FilingInfo(Map<String, Object> jsonNode) {
            super(jsonNode);
        }

        private static final String KEY_JOB_STATUS = "jobStatus";
        public List<String> getJobStatus() {
            return getArrayValue(KEY_JOB_STATUS);
        }
    }

    public class OcringInfo extends CapabilityElement {

        OcringInfo(Map<String, Object> jsonNode) {
            super(jsonNode);
        }

        private static final String KEY_JOB_STATUS = "jobStatus";
        public List<String> getJobStatus() {
            return getArrayValue(KEY_JOB_STATUS);
        }
    }

    /**
     * Here built only by getSendingInfo, and only when the sendingInfo object is present.
     */
    public class SendingInfo extends CapabilityElement {

        SendingInfo(Map<String, Object> jsonNode) {
            super(jsonNode);
        }

        private static final String KEY_JOB_STATUS = "jobStatus";
        public List<String> getJobStatus() {
            return getArrayValue(KEY_JOB_STATUS);
        }
    }
}
