// Stand-in for the device SDK's GetSmartSdkInfoResponseBody: the device's SmartSDK version.
package jp.co.velralio.ssdk.wrapper.rws.property;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetSmartSdkInfoResponseBody extends Element implements ResponseBody {

    GetSmartSdkInfoResponseBody(Map<String, Object> values) {
        super(values);
    }

    /**
     * "major.minor", e.g. "2.31".
     */
    public String getVersion() {
        return getStringValue("version");
    }
}
