// Stand-in for the device SDK's ResponseBody: marker for the body of a device REST response.
package jp.co.velralio.ssdk.wrapper.common;

public interface ResponseBody {
}
