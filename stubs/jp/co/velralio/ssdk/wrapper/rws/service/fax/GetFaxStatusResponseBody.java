// Stand-in for the device SDK's GetFaxStatusResponseBody: the fax function's status,
// {"faxStatus": "idle", "faxStatusReasons": [{"faxStatusReason": "paused"}]}.
package jp.co.velralio.ssdk.wrapper.rws.service.fax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetFaxStatusResponseBody extends Element implements ResponseBody {

    public GetFaxStatusResponseBody(Map<String, Object> values) {
        super(values);
    }

    public String getFaxStatus() {
        return getStringValue("faxStatus");
    }

    /**
     * Null when the response has no faxStatusReasons array.
     */
    public FaxStatusReasonsArray getFaxStatusReasons() {
        List<Object> list = getArrayValue("faxStatusReasons");
        return list != null ? new FaxStatusReasonsArray(list) : null;
    }

    public static class FaxStatusReasonsArray implements Iterable<FaxStatusReasons> {

        private final List<Object> list;

        FaxStatusReasonsArray(List<Object> list) {
            this.list = list;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Iterator<FaxStatusReasons> iterator() {
            List<FaxStatusReasons> reasons = new ArrayList<>();
            for (Object entry : list) {
                if (entry instanceof Map) {
                    reasons.add(new FaxStatusReasons((Map<String, Object>) entry));
                }
            }
            return reasons.iterator();
        }
    }

    public static class FaxStatusReasons extends Element {

        FaxStatusReasons(Map<String, Object> values) {
            super(values);
        }

        public String getFaxStatusReason() {
            return getStringValue("faxStatusReason");
        }
    }
}
