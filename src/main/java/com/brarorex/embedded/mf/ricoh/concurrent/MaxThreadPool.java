package com.brarorex.embedded.mf.ricoh.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MaxThreadPool extends ThreadPoolExecutor {

    public MaxThreadPool(int poolSize, long keepAliveTime, TimeUnit unit) {
        // Core and max are both poolSize, so tasks beyond poolSize wait in the unbounded queue and
        // no extra threads start.
        super(poolSize, poolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }
}
