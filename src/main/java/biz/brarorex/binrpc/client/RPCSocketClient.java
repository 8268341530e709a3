/*
 * Sends binary RPC calls to one host and port over a socket and returns each decoded reply. Both
 * execute overloads are synchronized and lead into doExecute. doExecute connects lazily, writes
 * the call through the Serializer, retries a failed send once on a fresh connection, and reads the
 * reply with the Deserializer. The socket, its buffered streams and the codec pair are shared
 * state. They are created together in ensureConnected and torn down together in closeAndCleanup,
 * so close takes the same monitor as execute.
 */
package biz.brarorex.binrpc.client;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.IOUtils;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

public class RPCSocketClient {
  private String _host;
  private int _port;
  private Serializer _serializer;
  private Deserializer _deserializer;
  private boolean _keepAlive;
  private int _timeoutMillis;
  private Socket _socket;
  private InputStream _is;
  private OutputStream _os;

  public RPCSocketClient(String host, int port) {
    _host = host;
    _port = port;
    _keepAlive = true;
    // Serves as the socket read time-out and also as the budget for connecting and for deciding
    // whether a failed send may be retried.
    _timeoutMillis = 30000;
  }

  public int getTimeoutMillis() {
    return _timeoutMillis;
  }

  public void setTimeoutMillis(int aTimeoutMillis) {
    _timeoutMillis = aTimeoutMillis;
  }

  public boolean isKeepAlive() {
    return _keepAlive;
  }
  public void setKeepAlive(boolean flag) {
    _keepAlive = flag;
  }

  public synchronized Object execute(String method, Vector args) throws IOException, RPCFault {
    return doExecute(method, args);
  }
  public synchronized Object execute(String method, Object[] args) throws IOException, RPCFault {
    return doExecute(method, args);
  }

  public void close() {
    // Cleanup runs on a daemon thread that waits for the client's monitor. So close returns at
    // once, and an execute already in progress finishes before the connection is torn down.
    Thread closeThread = new Thread(new Runnable() {
      @Override
      public void run() {
        synchronized (RPCSocketClient.this) {
          closeAndCleanup();
        }
      }
    });
    closeThread.setDaemon(true);
    closeThread.start();
  }

  private Object doExecute(String method, Object args) throws IOException, RPCFault {
    long startTime = System.currentTimeMillis();
    ensureConnected();
    try {
      try {
        sendRequest(method, args);
      } catch (IOException ix) {
        // Failed to send the request. Try again once on a fresh connection unless keep-alive is off or the time-out is near.
        long elapsedTime = System.currentTimeMillis() - startTime;
        // A retry needs at least 500 ms left. With the default 30000, a failure after 29600 ms
        // gives 30100 and is rethrown, while a failure after 2000 ms reconnects and resends.
        if (!_keepAlive || (elapsedTime + 500) >= _timeoutMillis) {
          // Probably time-out happened. Notify client.
          throw ix;
        }
        closeAndCleanup();
        ensureConnected();
        sendRequest(method, args);
      }
    } catch (Throwable t) {
      // Any failure while sending, including a failure in the retry, drops the connection so the
      // next call starts on a new socket.
      closeAndCleanup();
      throw t;
    }

    boolean closeSocket = !_keepAlive;
    try {
      return _deserializer.readReply();
    } catch (RPCFault e) {
      throw e;
    } catch (IOException ix) {
      closeSocket = true;
      throw ix;
    } catch (RuntimeException e) {
      closeSocket = true;
      throw e;
    } finally {
      if (closeSocket) {
        closeAndCleanup();
      }
    }

  }

  private void sendRequest(String method, Object args) throws IOException {
    if (args == null) {
      throw new IllegalArgumentException("Args cannot be null.");
    } else if (args instanceof Vector<?>) {
      _serializer.call(method, (Vector<Object>) args);
    } else if (args instanceof Object[]) {
      _serializer.call(method, (Object[])args);
    } else {
      throw new IllegalArgumentException("Invalid type for arguments, must be Vector or Object[].");
    }
    _os.flush();

    // Reading one byte after the flush blocks until the reply starts or the socket time-out fires.
    // End of stream becomes an IOException so doExecute can retry, and reset puts the byte back
    // for readReply.
    if (_is.markSupported()) {
      _is.mark(1);
      if (_is.read() < 0) {
        throw new IOException("Server closed the connection.");
      }
      _is.reset();
    }

  }

  private void ensureConnected() throws IOException {
    long startTime = System.currentTimeMillis();
    // Connects only when no socket is held. The connect time is checked afterwards against the
    // same time-out that is then set for reads.
    if (_socket == null) {
      _socket = new Socket(_host, _port);
      long elapsedTime = System.currentTimeMillis() - startTime;
      if (elapsedTime > _timeoutMillis) {
        _socket.close();
        throw new IOException("Connection time-out after "+ _timeoutMillis+ " ms");
      }
      _socket.setSoTimeout(_timeoutMillis);
      _is = new BufferedInputStream(_socket.getInputStream());
      _os = new BufferedOutputStream(_socket.getOutputStream());
      _serializer = new Serializer(_os);
      _deserializer = new Deserializer(_is);
    }
  }

  private void closeAndCleanup() {
    IOUtils.closeQuietly(_is);
    IOUtils.closeQuietly(_os);
    IOUtils.closeQuietly(_socket);
    // Nulling the socket makes the next ensureConnected open a fresh connection with new codecs.
    _socket = null;
    _os = null;
    _is = null;
    _serializer = null;
    _deserializer = null;
  }
}
