/*
 * Runs a task until it returns a value, sleeping a fixed time after each failure; once the retry
 * count is reached it logs the error and returns null.
 */
package com.brarorex.util;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Invoker {
    private static final Logger logger = LoggerFactory.getLogger(Invoker.class);

    public static <V> V callWithRetry(Callable<V> c, String uniqueId, final int maxRetryCalls, final long sleepBetweenCalls){
        int retryCall = 0;
        while (true) {
            try {
                return c.call();
            } catch (Exception e) {
                logger.debug("Executing {} failed with {} on retry call {}", uniqueId, e, retryCall);
                // With maxRetryCalls 3 the task runs three times with two sleeps between runs,
                // then null is returned.
                if (++retryCall == maxRetryCalls) {
                    logger.error("Exceeded max retries trying to call.", e);
                    return null;
                }
            }

            try {
                Thread.sleep(sleepBetweenCalls);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps retrying.
                Thread.currentThread().interrupt();
            }
        }
    }

}
