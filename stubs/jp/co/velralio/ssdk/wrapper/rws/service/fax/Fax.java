// Stand-in for the device SDK's Fax: the fax function's REST API, answered from
// standin.device.DeviceState.
package jp.co.velralio.ssdk.wrapper.rws.service.fax;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

import standin.device.DeviceState;

public class Fax {

    /**
     * @throws InvalidResponseException with status 404 when the device has no fax
     */
    public Response<GetFaxStatusResponseBody> getFaxStatus(Request request) throws InvalidResponseException {
        if (!DeviceState.hasFax()) {
            throw new InvalidResponseException(404, "No fax on this device");
        }
        return new Response<>(200, new GetFaxStatusResponseBody(DeviceState.statusMap(DeviceState.FAX)));
    }
}
