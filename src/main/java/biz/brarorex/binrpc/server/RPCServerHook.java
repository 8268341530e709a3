/*
 * Callbacks around each call: before dispatch, where the hook may refuse with an RPCFault, after a
 * successful reply, and before a fault reply.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.RPCFault;

public interface RPCServerHook {
    void preExecute(RequestContext ctx, Call call)
            throws RPCFault;

    void postExecute(RequestContext ctx, Call call, Object result);

    void fault(RequestContext ctx, Call call, RPCFault fault);
}
