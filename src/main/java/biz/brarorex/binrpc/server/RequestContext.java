/*
 * Per-connection data passed to hooks, holding the remote address of the client that sent the
 * call.
 */
package biz.brarorex.binrpc.server;

import java.net.InetAddress;

public class RequestContext {
    private InetAddress _remoteAddress;

    public RequestContext(InetAddress remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    public final InetAddress getRemoteAddress() {
        return _remoteAddress;
    }
}
