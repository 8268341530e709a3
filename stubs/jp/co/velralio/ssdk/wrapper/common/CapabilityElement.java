// Stand-in for the device SDK's CapabilityElement: an Element describing a capability.
package jp.co.velralio.ssdk.wrapper.common;

import java.util.Map;

public class CapabilityElement extends Element {

    protected CapabilityElement(Map<String, Object> values) {
        super(values);
    }
}
