// Stand-in for the device SDK's Printer: the printer function's REST API, answered from
// standin.device.DeviceState.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

import standin.device.DeviceState;

public class Printer {

    /**
     * @throws InvalidResponseException when the device refuses the request (the in-memory
     *         device never does)
     */
    public Response<GetJobListResponseBody> getJobList(Request request) throws InvalidResponseException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("jobList", DeviceState.getJobs(DeviceState.PRINT));
        return new Response<>(200, new GetJobListResponseBody(body));
    }
}
