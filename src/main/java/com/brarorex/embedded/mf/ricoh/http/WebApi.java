/*
 * Runs a Callable through Invoker.callWithRetry with a fixed attempt count of 40 and a 3100 ms
 * pause.
 */
package com.brarorex.embedded.mf.ricoh.http;

import com.brarorex.util.Invoker;

import java.util.concurrent.Callable;

public class WebApi {
    private static final int RETRY_ATTEMPTS = 40;
    private static final long WAIT_MS_BETWEEN_RETRIES = 3100;

    public static <V> V callWebApi(Callable<V> callable, String callName) {
        return Invoker.callWithRetry(callable, callName, RETRY_ATTEMPTS, WAIT_MS_BETWEEN_RETRIES);
    }
}
