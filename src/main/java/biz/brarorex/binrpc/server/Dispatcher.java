/*
 * Routes a call named "prefix.method" to the handler registered under that prefix, splitting at
 * the last dot. "math.add" reaches the "math" handler as "add", and "a.b.c" reaches "a.b" as "c".
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.util.Hashtable;
import java.util.Vector;

public class Dispatcher implements RPCHandler {
    private Hashtable _handlers;

    public Dispatcher() {
        _handlers = new Hashtable();
    }

    /**
     * Plain objects are wrapped in a MethodInvoker. Registering the same prefix again replaces the
     * earlier handler.
     */
    public void addHandler(String prefix, Object object) {
        if (prefix == null || object == null) {
            throw new IllegalArgumentException("name or handler cannot be null");
        }

        if (object instanceof RPCHandler) {
            _handlers.put(prefix, object);
        } else  {
            _handlers.put(prefix, new MethodInvoker(object));
        }
    }

    public Object execute(String fullName, Vector paramList) throws RPCFault {
        int pos = fullName.lastIndexOf('.');
        // pos < 1 rejects names that have no dot or that start with a dot, either of which would
        // leave an empty prefix.
        if (pos < 1)  {
            throw new RPCFault("PROTOCOL", "Method name must be in the "
                    + "format of [object].[methodname]");
        }

        String name = fullName.substring(0, pos);
        String method = fullName.substring(pos + 1);

        RPCHandler handler = (RPCHandler)_handlers.get(name);

        if (handler == null)  {
            throw new RPCFault("UNKNOWN_METHOD", "No object named: " + name);
        }

        return handler.execute(method, paramList);
    }
}
