// Stand-in for the device SDK's Copy: the copy function's REST API, answered from
// standin.device.DeviceState.
package jp.co.velralio.ssdk.wrapper.rws.service.copy;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

import standin.device.DeviceState;

public class Copy {

    public Response<GetJobListResponseBody> getJobList(Request request) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("jobList", DeviceState.getJobs(DeviceState.COPY));
        return new Response<>(200, new GetJobListResponseBody(body));
    }
}
