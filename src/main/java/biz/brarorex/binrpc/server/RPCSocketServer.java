/*
 * Serves RPC over TCP. start() binds the port and launches one accept thread, which gives each
 * connection its own ClientHandler thread running executeForever. stop() clears the volatile
 * running flag and closes the listening socket, which breaks the accept thread out of accept() and
 * ends its loop.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.IOUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class RPCSocketServer extends RPCServer {
    /**
     * Read timeout applied to each accepted socket, where 0 means no limit. It is read when a
     * connection is accepted, so changes affect only later connections.
     */
    private int _socketTimeoutMillis = 120000;
    private transient ServerSocket _serverSocket = null;
    private transient volatile boolean _running = false;

    private int _port;

    public RPCSocketServer(int port) {
        _port = port;
    }

    public int getSocketTimeoutMillis() {
        return _socketTimeoutMillis;
    }

    public void setSocketTimeoutMillis(int socketTimeoutMillis) {
        if (socketTimeoutMillis < 0) _socketTimeoutMillis = 0;
        else _socketTimeoutMillis = socketTimeoutMillis;
    }

    public synchronized void start(boolean runAsDaemon) throws IOException {
        if (_running) {
            throw new IllegalStateException("Server is already running.");
        }

        int tries = 0;
        // Binding is tried up to six times, 100 ms apart, and the sixth failure is rethrown.
        while (_serverSocket == null) {
            try {
                _serverSocket = new ServerSocket(_port);
            } catch (IOException e) {
                if (tries >= 5)
                    throw e;
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        // OK
                    }
                    tries++;
                }
            }
        }
        _running = true;

        // The thread keeps its own reference, so stop() nulling the field does not disturb the
        // loop, and a later start() can bind again.
        final ServerSocket serverSocket = _serverSocket;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (_running && !serverSocket.isClosed()) {
                    Socket s = null;
                    try {
                        s = serverSocket.accept();
                        s.setSoTimeout(_socketTimeoutMillis);
                        // Disables Nagle's algorithm so that small replies are sent at once.
                        s.setTcpNoDelay(true);
                        new ClientHandler(s).start();
                    } catch (Throwable t) {
                        IOUtils.closeQuietly(s);
                    }
                }

                IOUtils.closeQuietly(serverSocket);
            }
        }, "Bin-RPC server port: " + _port);
        thread.setDaemon(runAsDaemon);
        thread.start();
    }

    public synchronized void stop() {
        _running = false;
        IOUtils.closeQuietly(_serverSocket);
        _serverSocket = null;
    }

    private class ClientHandler extends Thread {
        private Socket _socket;

        public ClientHandler(Socket socket) {
            super();
            setName("Bin-RPC: " + socket.getInetAddress() + "@" + hashCode());
            _socket = socket;
        }

        public void run() {
            try {
                // One context per connection, shared by all of its calls. When executeForever
                // throws, the socket is closed.
                RequestContext ctx = new RequestContext(_socket.getInetAddress());
                executeForever(ctx, _socket.getInputStream(), _socket.getOutputStream());
            } catch (Throwable t) {
                // We'll just die quietly
            }
            IOUtils.closeQuietly(_socket);
        }
    }
}
