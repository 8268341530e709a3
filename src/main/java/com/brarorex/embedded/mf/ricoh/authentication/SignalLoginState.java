package com.brarorex.embedded.mf.ricoh.authentication;

/**
 * This is a one-shot latch with no reset. After sendState or a timeout, every later wait returns
 * at once with the last stored value.
 */
public class SignalLoginState
{
    private final Object lock = new Object();
    private boolean isLoggedIn;
    private boolean isNotified = false; // Handles cases of spurious wakeup and logging in before waiting.
    private static final int WAIT_TIME_MS = 20_000;

    public void sendState(boolean isLoggedIn)
    {
        synchronized (lock)
        {
            this.isLoggedIn = isLoggedIn;
            isNotified = true;
            lock.notifyAll();
        }
    }

    public boolean waitForNotification()
    {
        synchronized (lock) // retrieve lock
        {
            long deadline = System.currentTimeMillis() + WAIT_TIME_MS;
            while (!isNotified && System.currentTimeMillis() < deadline)
            {
                try
                {
                    // The remaining time is recomputed on every wakeup, so spurious wakeups do not
                    // extend the 20-second limit. At least 1 ms: wait(0) would wait forever.
                    lock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            // Timeout occurred
            if (System.currentTimeMillis() >= deadline)
            {
                isNotified = true; // Set notified to true to prevent indefinite waiting.
            }
            // After a timeout with no sendState call this is the default false.
            return isLoggedIn;
        }
    }
}
