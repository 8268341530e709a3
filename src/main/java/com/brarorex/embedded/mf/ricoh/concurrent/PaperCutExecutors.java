package com.brarorex.embedded.mf.ricoh.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaperCutExecutors {
    private static final Logger logger = LoggerFactory.getLogger(PaperCutExecutors.class);
    private static final int DEFAULT_THREAD_POOL_SIZE = 5;
    /**
     * Shared by submit() and getExecutor(); at most five tasks run at once and the rest queue.
     */
    private static final MaxThreadPool SHARED_EXECUTOR = newMaxThreadPool(DEFAULT_THREAD_POOL_SIZE);

    /**
     * Creates a bounded thread pool executor with an unbounded queue
     */
    public static MaxThreadPool newMaxThreadPool(int poolSize) {
        // Core threads may time out, so with a one-nanosecond keep-alive idle threads exit almost
        // at once. The next task then starts a fresh thread.
        return new MaxThreadPool(poolSize, 1, TimeUnit.NANOSECONDS);
    }

    public static void submit(Runnable runnable) {
        // The Future is not kept, so a task's failure is logged here.
        SHARED_EXECUTOR.submit(() -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                logger.error("Task failed", e);
            }
        });
    }

    /**
     * Main PaperCut general support executor. If you need a new thread pool then you can create it with newMaxThreadPool(int),
     * and/or maintain references.
     */
    public static MaxThreadPool getExecutor() {
        return SHARED_EXECUTOR;
    }

    /**
     * Initialization on demand holder. Allows safe synchronization of classes without contention.
     */
    private static class SchedulerHolder {
        /**
         * Created on the first schedule() call. One thread runs every scheduled task, so a
         * long-running task delays the ones due after it.
         */
        private static final ScheduledExecutorService INSTANCE = Executors.newSingleThreadScheduledExecutor();
    }

    public static ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
        return SchedulerHolder.INSTANCE.schedule(runnable, delay, unit);
    }

}
