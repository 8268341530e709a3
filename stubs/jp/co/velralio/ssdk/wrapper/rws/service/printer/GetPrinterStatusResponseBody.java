// Stand-in for the device SDK's GetPrinterStatusResponseBody: the printer function's status,
// {"printerStatus": "idle"}.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

import java.util.Map;

import jp.co.velralio.ssdk.wrapper.common.Element;
import jp.co.velralio.ssdk.wrapper.common.ResponseBody;

public class GetPrinterStatusResponseBody extends Element implements ResponseBody {

    public GetPrinterStatusResponseBody(Map<String, Object> values) {
        super(values);
    }

    public String getPrinterStatus() {
        return getStringValue("printerStatus");
    }
}
