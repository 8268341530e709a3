// Stand-in for the device SDK's Scanner: the scanner function's REST API, answered from
// standin.device.DeviceState.
package jp.co.velralio.ssdk.wrapper.rws.service.scanner;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

import standin.device.DeviceState;

public class Scanner {

    /**
     * @throws InvalidResponseException with status 404 when the device has no scanner
     */
    public Response<GetScannerStatusResponseBody> getScannerStatus(Request request) throws InvalidResponseException {
        if (!DeviceState.hasScanner()) {
            throw new InvalidResponseException(404, "No scanner on this device");
        }
        return new Response<>(200, new GetScannerStatusResponseBody(DeviceState.statusMap(DeviceState.SCAN)));
    }
}
