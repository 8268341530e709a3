// Stand-in for the device SDK's GetDeviceInfoResponseBody: the device's identity and equipment.
package jp.co.velralio.ssdk.wrapper.rws.property;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetDeviceInfoResponseBody extends Element implements ResponseBody {

    GetDeviceInfoResponseBody(Map<String, Object> values) {
        super(values);
    }

    /**
     * Null when the response has no deviceDescription object.
     */
    public DeviceDescription getDeviceDescription() {
        Map<String, Object> map = getObjectValue("deviceDescription");
        return map != null ? new DeviceDescription(map) : null;
    }

    /**
     * The scanner's description, or null when the device has no scanner.
     */
    public Map<String, Object> getScanner() {
        return getObjectValue("scanner");
    }

    public static class DeviceDescription extends Element {

        DeviceDescription(Map<String, Object> values) {
            super(values);
        }

        public String getModelName() {
            return getStringValue("modelName");
        }

        public String getSerialNumber() {
            return getStringValue("serialNumber");
        }
    }
}
