/*
 * Holds a decoded call (method name, argument list and header table) as built by
 * Deserializer.readCall. Headers are null when the call carried none, and toString then leaves
 * them out.
 */
package biz.brarorex.binrpc.common;

import java.util.Hashtable;
import java.util.Vector;

public final class Call {
  private String _method;
  private Vector _args;
  private Hashtable _headers;

  public Call(String method, Vector args, Hashtable headers) {
    _method = method;
    _args = args;
    _headers = headers;
  }
  public String getMethod() {
    return _method;
  }
  public Vector getArgs() {
    return _args;
  }
  public Hashtable getHeaders() {
    return _headers;
  }
  @Override
  public String toString() {
    StringBuffer sbuffer = new StringBuffer("Call(method=");
    sbuffer.append(_method);
    sbuffer.append(", args=");
    sbuffer.append(_args);
    if (_headers != null) {
      sbuffer.append(", headers=");
      sbuffer.append(_headers);
    }
    sbuffer.append(")");
    return sbuffer.toString();
  }
}
