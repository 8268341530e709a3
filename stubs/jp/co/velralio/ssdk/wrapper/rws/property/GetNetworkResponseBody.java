// Stand-in for the device SDK's GetNetworkResponseBody: the device's network settings.
package jp.co.velralio.ssdk.wrapper.rws.property;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetNetworkResponseBody extends Element implements ResponseBody {

    GetNetworkResponseBody(Map<String, Object> values) {
        super(values);
    }

    public String getHostName() {
        return getStringValue("hostName");
    }

    /**
     * Null when the response has no ipv4 object.
     */
    public Ipv4 getIpv4() {
        Map<String, Object> map = getObjectValue("ipv4");
        return map != null ? new Ipv4(map) : null;
    }

    public String getMacAddress() {
        return getStringValue("macAddress");
    }

    public static class Ipv4 extends Element {

        Ipv4(Map<String, Object> values) {
            super(values);
        }

        public String getAddress() {
            return getStringValue("address");
        }
    }
}
