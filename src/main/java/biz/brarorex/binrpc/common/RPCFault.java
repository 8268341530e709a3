/*
 * Checked exception carrying a server fault's code and message. A null code or message becomes an
 * empty string, and the optional cause is stored and returned by getCause.
 */
package biz.brarorex.binrpc.common;

/**
 * Represents a fault VO returned by a BinaryRPC server.
 * Faults have an <code>code</code> and a <code>message</code>.
 *
 */
public final class RPCFault extends Exception {
  private String _code;
  private Throwable _cause;

  public RPCFault(String code, String message) {
    this(code, message, null);
  }
  public RPCFault(String code, String message, Throwable cause) {
    super(message == null ? "" : message);
    _code = code == null ? "" : code;
    _cause = cause;
  }
  public String getCode() {
    return _code;
  }
  @Override
  public Throwable getCause() {
    return _cause;
  }
}
