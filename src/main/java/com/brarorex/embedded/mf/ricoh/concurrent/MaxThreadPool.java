package com.brarorex.embedded.mf.ricoh.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MaxThreadPool extends ThreadPoolExecutor {

    public MaxThreadPool(int i, long keepAliveTime, TimeUnit unit) {
        // Core and max are both i, so tasks beyond i wait in the unbounded queue and no extra
        // threads start.
        super(i, i, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
        allowCoreThreadTimeOut(true);
    }
}
