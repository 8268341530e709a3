/*
 * Runs the request loop for one connection: read a call, let the optional hook inspect it,
 * dispatch it, and reply with either the result or a fault. Handlers are registered by prefix on
 * one shared Dispatcher.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Call;
import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RPCServer {
    private RPCServerHook _hook;
    private Dispatcher _dispatcher;

    public RPCServer() {
        _dispatcher = new Dispatcher();
    }

    public void addHandler(String name, Object handler) {
        _dispatcher.addHandler(name, handler);
    }

    public void setHook(RPCServerHook hook) {
        _hook = hook;
    }

    public void executeForever(RequestContext ctx, InputStream inputStream, OutputStream outputStream) throws IOException {
        Deserializer deserializer = new Deserializer(inputStream);
        Serializer serializer = new Serializer(outputStream);

        // Never returns normally. The loop ends only when something throws out of executeOnce.
        while (true) {
            executeOnce(ctx, serializer, deserializer);
        }
    }

    public void executeOnce(RequestContext ctx, Serializer serializer, Deserializer deserializer) throws IOException {
        Call call = deserializer.readCall();

        try {
            // preExecute may throw RPCFault to refuse the call. The fault hook then runs and a
            // fault reply is sent instead.
            if (_hook != null) _hook.preExecute(ctx, call);

            Object result = _dispatcher.execute(call.getMethod(), call.getArgs());

            serializer.writeReply(result);
            serializer.flush();

            // Runs only after the reply is flushed. Exceptions other than RPCFault, such as
            // writeReply rejecting a result of unsupported type, are not caught here and
            // propagate.
            if (_hook != null) _hook.postExecute(ctx, call, result);
        } catch (RPCFault e) {
            if (_hook != null) _hook.fault(ctx, call, e);

            serializer.writeFaultReply(e);
            serializer.flush();
        }
    }
}
