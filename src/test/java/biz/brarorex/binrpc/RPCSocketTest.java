/*
 * Tests the socket RPC server and client end to end over loopback. Each test starts a server on a
 * free port with a Greeter registered as greeter and a client pointed at it. Methods are called as
 * handler.method, with arguments given as an array or a Vector. The tests check the answers,
 * faults returned as RPCFault, and a restart on the same port.
 */
package biz.brarorex.binrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.server.RPCSocketServer;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RPCSocketTest {
    /**
     * The handler whose public methods are called as greeter.greet and greeter.fail.
     */
    public static class Greeter {
        public String greet(String name, int times) {
            // For ann and 2 this builds "hello ann hello ann " and trim drops the trailing space.
            return ("hello " + name + " ").repeat(times).trim();
        }

        public Hashtable<String, Object> fail(String reason) throws RPCFault {
            // The client must receive the code and reason unchanged as an RPCFault.
            throw new RPCFault("REFUSED", reason);
        }
    }

    private RPCSocketServer server;
    private RPCSocketClient client;
    private int port;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; closing the probe socket at once frees that
        // port for the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new RPCSocketServer(port);
        server.addHandler("greeter", new Greeter());
        server.start(true);
        client = new RPCSocketClient("127.0.0.1", port);
    }

    @After
    public void stop() {
        client.close();
        server.stop();
    }

    @Test
    public void callReturnsTheHandlersAnswer() throws Exception {
        assertEquals("hello ann hello ann", client.execute("greeter.greet", new Object[]{"ann", 2}));
        Vector<Object> args = new Vector<>();
        args.add("bob");
        args.add(1);
        // The same method called with a Vector of arguments must answer just as it does for an
        // array.
        assertEquals("hello bob", client.execute("greeter.greet", args));
    }

    @Test
    public void handlerFaultAndUnknownMethodComeBackAsFaults() throws Exception {
        try {
            client.execute("greeter.fail", new Object[]{"no credit"});
            fail();
        } catch (RPCFault fault) {
            assertEquals("REFUSED", fault.getCode());
            assertEquals("no credit", fault.getMessage());
        }
        try {
            // A handler name the server doesn't know must come back as a fault with code
            // UNKNOWN_METHOD.
            client.execute("nobody.greet", new Object[]{"ann", 1});
            fail();
        } catch (RPCFault fault) {
            assertEquals("UNKNOWN_METHOD", fault.getCode());
        }
        // The connection stays usable after a fault.
        assertEquals("hello cy", client.execute("greeter.greet", new Object[]{"cy", 1}));
    }

    @Test
    public void aServerStartedAgainAtOnceAfterStopAnswers() throws Exception {
        // Stopping the server and starting it again at once on the same port checks that stop
        // frees the port.
        client.close();
        server.stop();
        server.start(true);
        // A new client is needed because the old one was closed.
        client = new RPCSocketClient("127.0.0.1", port);
        assertEquals("hello dan", client.execute("greeter.greet", new Object[]{"dan", 1}));
    }
}
