/*
 * Waits for a single ordered-broadcast result. onReceiveMainProcess stores the result extras and
 * releases a one-shot latch, while getResult blocks the calling thread on that latch for up to the
 * timeout.
 */
package com.brarorex.embedded.mf.ricoh;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderedResultReceiver extends BaseMainProcessReceiver {

    private static final Logger logger = LoggerFactory.getLogger(OrderedResultReceiver.class);

    private final CountDownLatch latch = new CountDownLatch(1);
    private Bundle result = null;

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        // Passing true yields an empty bundle when none exists, so a received broadcast never
        // leaves result null.
        result = getResultExtras(true);
        logger.debug("Broadcast result received.");
        latch.countDown();
    }

    // A timeout of 0 falls back to 500 ms.
    public Bundle getResult(int timeoutMs) {
        try {
            latch.await(timeoutMs == 0 ? 500 : timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("Interrupted while waiting for broadcast result.", e);
            // Interruption is rethrown unchecked rather than returning a partial result.
            throw new RuntimeException(e);
        }
        // Still null if the timeout passed before any broadcast arrived.
        return result;
    }
}
