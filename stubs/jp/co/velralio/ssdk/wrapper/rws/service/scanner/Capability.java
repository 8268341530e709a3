// Stand-in for the device SDK's scanner Capability: the scanner's job setting capability object
// (GetCapabilityResponseBody.getJobSettingCapability); nothing reads its members.
package jp.co.velralio.ssdk.wrapper.rws.service.scanner;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.CapabilityElement;

public class Capability extends CapabilityElement {

    Capability(Map<String, Object> values) {
        super(values);
    }
}
