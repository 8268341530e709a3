/*
 * Unchecked exception that Deserializer raises for malformed or unexpected input.
 */
package biz.brarorex.binrpc.common;

public class RPCProtocolException extends RuntimeException {
  public RPCProtocolException(String msg) {
    super(msg);
  }
}
