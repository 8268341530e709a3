// Stand-in for the device SDK's GetCopyStatusResponseBody: the copy function's status,
// {"copyStatus": "idle"}.
package jp.co.velralio.ssdk.wrapper.rws.service.copy;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetCopyStatusResponseBody extends Element implements ResponseBody {

    public GetCopyStatusResponseBody(Map<String, Object> values) {
        super(values);
    }

    public String getCopyStatus() {
        return getStringValue("copyStatus");
    }
}
