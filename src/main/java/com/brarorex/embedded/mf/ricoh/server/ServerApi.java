/*
 * Sends the server's binary RPC calls: call serializes a method name and argument array into
 * bytes, POSTs them asynchronously to the BINARY_RPC URL and deserializes the reply into an
 * Object. The public methods wrap call and cast or drop that Object before passing it to their own
 * callback. The single instance holds the session id: createNewSessionAsync sets it, the
 * transaction calls send it, and clearSession or an INVALID_SESSION fault clears it. Without a
 * session the transaction calls send an empty id.
 */
package com.brarorex.embedded.mf.ricoh.server;

import com.brarorex.embedded.mf.ricoh.common.PathKey;
import com.brarorex.embedded.mf.ricoh.config.ServerConfig;
import com.brarorex.embedded.mf.ricoh.http.ApiCallback;
import com.brarorex.embedded.mf.ricoh.http.ConnectionException;
import com.brarorex.embedded.mf.ricoh.http.HttpRequest;
import com.brarorex.embedded.mf.ricoh.http.InvalidServerSessionException;
import com.brarorex.embedded.mf.ricoh.http.ResponseWrapper;
import com.brarorex.embedded.mf.ricoh.http.TransactionException;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

/**
 * The server's binary RPC calls, each POSTed over HTTP to the server's binary RPC path. Every
 * result and error reaches the callback; nothing is thrown to the caller.
 */
public class ServerApi {
    public static final String CREATE_SESSION = "device.createSession";
    public static final String BEGIN_TRANSACTION = "device.beginTransaction";
    public static final String COMPLETE_TRANSACTION = "device.completeTransaction";
    /**
     * Matched against RPCFault.getCode() in toException to choose the exception type.
     */
    public static final String FAULT_INVALID_SESSION = "INVALID_SESSION";
    public static final String FAULT_UNKNOWN_TRANSACTION = "UNKNOWN_TRANSACTION";

    private static final Logger logger = LoggerFactory.getLogger(ServerApi.class);
    private static final String CONTENT_TYPE = "application/octet-stream";
    private static final ServerApi INSTANCE = new ServerApi();

    /**
     * Volatile: set in reply callbacks and read by callers, which may run on other threads.
     */
    private volatile String sessionId;

    public static ServerApi getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Drops the session, as when the app is configured for another server. */
    public void clearSession() {
        sessionId = null;
    }

    /**
     * Sends the configured device id; the reply is cast to String and stored before the caller is
     * told, so its callback can start a transaction straight away.
     */
    public void createNewSessionAsync(ApiCallback<Void> callback) {
        ServerConfig serverConfig = MFApplication.getController().getServerConfig();
        call(CREATE_SESSION, new Object[]{serverConfig.getDeviceId()}, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                sessionId = (String) result;
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public void beginDeviceTransactionAsync(String user, String sharedAccountId, ApiCallback<Map<String, Object>> callback) {
        // Arguments go session, user, shared account id; the reply is cast to a map unchecked.
        call(BEGIN_TRANSACTION, new Object[]{session(), user, sharedAccountId}, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess((Map<String, Object>) result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    public void completeDeviceTransactionAsync(String txId, double cost, Vector<Vector<Object>> jobs,
                                               String comment, boolean invoiced, ApiCallback<Void> callback) {
        // A null comment goes out as an empty string; cost and invoiced are autoboxed to Double
        // and Boolean.
        Object[] args = {session(), txId, cost, jobs, comment == null ? "" : comment, invoiced};
        call(COMPLETE_TRANSACTION, args, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                // The reply value is discarded; only success is reported.
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    private String session() {
        String id = sessionId;
        // Null becomes an empty string so the serializer always gets a String.
        return id == null ? "" : id;
    }

    private void call(String method, Object[] args, ApiCallback<Object> callback) {
        try {
            String url = MFApplication.getController().getServerConfig().constructURL(PathKey.BINARY_RPC);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            Serializer serializer = new Serializer(request);
            serializer.call(method, args);
            // Flushed before toByteArray so the array holds the whole serialized call.
            serializer.flush();
            HttpRequest.postForBytesAsync(url, request.toByteArray(), CONTENT_TYPE, new ApiCallback<ResponseWrapper<byte[]>>() {
                @Override
                public void onSuccess(ResponseWrapper<byte[]> response) {
                    // An HTTP-level error arrives through onSuccess, not onFailure, and becomes a
                    // ConnectionException naming the method.
                    if (response.isError()) {
                        callback.onFailure(new ConnectionException(method + " failed: " + response.getError()));
                        return;
                    }
                    try {
                        // The caller's onSuccess runs inside this try, so a RuntimeException it
                        // throws, such as a failed cast in the public wrappers, comes back to the
                        // same callback's onFailure as an unreadable reply.
                        callback.onSuccess(new Deserializer(new ByteArrayInputStream(response.getResponse())).readReply());
                    } catch (RPCFault fault) {
                        callback.onFailure(toException(fault));
                    } catch (IOException | RuntimeException e) {
                        callback.onFailure(new ConnectionException(method + " reply unreadable: " + e.getMessage(), e));
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Transport IOExceptions are wrapped as ConnectionException; other exceptions
                    // pass through unchanged.
                    callback.onFailure(e instanceof IOException ? new ConnectionException((IOException) e) : e);
                }
            });
        } catch (Exception e) {
            // Failures building the URL or request, or thrown by postForBytesAsync itself, are
            // reported synchronously on the caller's thread.
            logger.debug("{} not sent", method, e);
            callback.onFailure(e instanceof IOException ? new ConnectionException((IOException) e) : e);
        }
    }

    /**
     * Example: code INVALID_SESSION gives InvalidServerSessionException; an unlisted code X with
     * message m gives a ConnectionException reading "X: m" with the fault as cause.
     */
    private Exception toException(RPCFault fault) {
        if (FAULT_UNKNOWN_TRANSACTION.equals(fault.getCode())) {
            return new TransactionException(fault);
        }
        if (FAULT_INVALID_SESSION.equals(fault.getCode())) {
            // Cleared so later calls send an empty id until createNewSessionAsync sets a new one.
            sessionId = null;
            return new InvalidServerSessionException(fault.getMessage());
        }
        return new ConnectionException(fault.getCode() + ": " + fault.getMessage(), fault);
    }
}
