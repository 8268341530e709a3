// Stand-in for the device SDK's GetScannerStatusResponseBody: the scanner function's status,
// {"scannerStatus": "idle", "scannerStatusReasons": [{"scannerStatusReason": "paused"}]}.
package jp.co.velralio.ssdk.wrapper.rws.service.scanner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetScannerStatusResponseBody extends Element implements ResponseBody {

    public GetScannerStatusResponseBody(Map<String, Object> values) {
        super(values);
    }

    public String getScannerStatus() {
        return getStringValue("scannerStatus");
    }

    /**
     * Null when the response has no scannerStatusReasons array.
     */
    public ScannerStatusReasonsArray getScannerStatusReasons() {
        List<Object> list = getArrayValue("scannerStatusReasons");
        return list != null ? new ScannerStatusReasonsArray(list) : null;
    }

    public static class ScannerStatusReasonsArray implements Iterable<ScannerStatusReasons> {

        private final List<Object> list;

        ScannerStatusReasonsArray(List<Object> list) {
            this.list = list;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Iterator<ScannerStatusReasons> iterator() {
            List<ScannerStatusReasons> reasons = new ArrayList<>();
            for (Object entry : list) {
                if (entry instanceof Map) {
                    reasons.add(new ScannerStatusReasons((Map<String, Object>) entry));
                }
            }
            return reasons.iterator();
        }
    }

    public static class ScannerStatusReasons extends Element {

        ScannerStatusReasons(Map<String, Object> values) {
            super(values);
        }

        public String getScannerStatusReason() {
            return getStringValue("scannerStatusReason");
        }
    }
}
