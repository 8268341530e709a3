// Stand-in for the device SDK's printer GetJobListResponseBody: the printer job list, {"jobList": [...]}.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetJobListResponseBody extends Element implements ResponseBody, Iterable<JobInfo> {

    GetJobListResponseBody(Map<String, Object> values) {
        super(values);
    }

    /**
     * The jobs in list order; an absent list iterates as empty.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Iterator<JobInfo> iterator() {
        List<JobInfo> jobs = new ArrayList<>();
        List<Object> list = getArrayValue("jobList");
        if (list != null) {
            for (Object entry : list) {
                if (entry instanceof Map) {
                    jobs.add(new JobInfo((Map<String, Object>) entry));
                }
            }
        }
        return jobs.iterator();
    }
}
