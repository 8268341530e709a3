// Stand-in for the device SDK's DeviceProperty: the device's property REST API (identity,
// network, SmartSDK version), answered from standin.device.DeviceState.
package jp.co.velralio.ssdk.wrapper.rws.property;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

import standin.device.DeviceState;

public class DeviceProperty {

    private static final int HTTP_OK = 200;

    /**
     * {"deviceDescription": {"modelName", "serialNumber"}, "scanner": {...} only when the device
     * has a scanner}.
     */
    public Response<GetDeviceInfoResponseBody> getDeviceInfo(Request request) {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("modelName", DeviceState.getModelName());
        description.put("serialNumber", DeviceState.getSerialNumber());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("deviceDescription", description);
        if (DeviceState.hasScanner()) {
            body.put("scanner", DeviceState.statusMap(DeviceState.SCAN));
        }
        return new Response<>(HTTP_OK, new GetDeviceInfoResponseBody(body));
    }

    /**
     * {"hostName", "ipv4": {"address"}, "macAddress"}.
     */
    public Response<GetNetworkResponseBody> getNetwork(Request request) {
        Map<String, Object> ipv4 = new LinkedHashMap<>();
        ipv4.put("address", DeviceState.getIpv4Address());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("hostName", DeviceState.getHostName());
        body.put("ipv4", ipv4);
        body.put("macAddress", DeviceState.getMacAddress());
        return new Response<>(HTTP_OK, new GetNetworkResponseBody(body));
    }

    /**
     * {"version": "major.minor"}.
     */
    public Response<GetSmartSdkInfoResponseBody> getSmartSdkInfo(Request request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("version", DeviceState.getSmartSdkVersion());
        return new Response<>(HTTP_OK, new GetSmartSdkInfoResponseBody(body));
    }
}
