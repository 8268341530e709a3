/*
 * Sends an ordered broadcast limited to receivers holding a fixed permission, then waits on an
 * OrderedResultReceiver for a result Bundle whose RESULT flag is true. sendBroadcast retries up to
 * ten times with 3 s pauses, while sendSingleBroadcast makes one attempt with a caller-given wait.
 * The intent and context fields are never set here and must be assigned before either method is
 * called.
 */
package com.brarorex.embedded.mf.ricoh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendBroadcast {


    private static final String EXTRA_KEY_RESULT = "RESULT";
    private static final Logger logger = LoggerFactory.getLogger(SendBroadcast.class);
    protected final int MAX_BROADCAST_RETRIES = 10;
    protected Intent intent;
    protected Context context;

    /**
     * Uses the runtime simple class name, so log lines name the concrete subclass.
     */
    public String getBroadCastName() {
        return this.getClass().getSimpleName();
    }


    public void sendSingleBroadcast(int broadCastResponseTime) {
        logger.debug("Sending single broadcast");
        if (broadcast(1, broadCastResponseTime)) {
            logger.debug("Single broadcast {} passed", getBroadCastName());
        }
    }

    public boolean sendBroadcast() {

        // Attempts are numbered 0 to 9, and each failure is followed by a 3 s sleep, including the
        // last. Ten failures therefore spend at least 30 s sleeping before returning false. An
        // interrupt restores the thread's interrupt flag and returns false at once.
        for (int i = 0; i < MAX_BROADCAST_RETRIES; i++) {
            logger.debug("Executing broadcast {} Try: {}", getBroadCastName(), i);

            if (broadcast(i, 0)) {
                logger.debug("Broadcast {}passed", getBroadCastName());
                return true;
            }
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private boolean broadcast(int attempt, int timeout) {
        OrderedResultReceiver resultReceiver = new OrderedResultReceiver();

        // Sent with initial code RESULT_CANCELED and an empty extras Bundle. Success is read back
        // through resultReceiver as RESULT=true in the returned Bundle.
        context.sendOrderedBroadcast(intent,
                "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION",
                resultReceiver, null,
                Activity.RESULT_CANCELED, null, new Bundle());
        logger.debug("{} broadcast send id-{}", getBroadCastName(), attempt);

        Bundle bundle = resultReceiver.getResult(timeout);
        if (bundle != null && bundle.getBoolean(EXTRA_KEY_RESULT)) {
            logger.debug("{} broadcast passed id-{}", getBroadCastName(), attempt);
            return true;
        } else {
            logger.debug("{} no receiver result for broadcast id - {}", getBroadCastName(), attempt);
            return false;
        }
    }
}
