// Stand-in for the device SDK's Request: a REST request to the device. The callers send it
// without setting anything, so it carries nothing.
package jp.co.velralio.ssdk.wrapper.common;

public class Request {
}
