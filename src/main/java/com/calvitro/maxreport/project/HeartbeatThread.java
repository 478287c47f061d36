/*
 * Runs as a daemon thread that calls the callback's onHeartbeat and then sleeps for interval
 * milliseconds, repeating until it is interrupted. The callback must be non-null before start(),
 * because run calls it without a null check.
 */
package com.calvitro.maxreport.project;

public class HeartbeatThread extends Thread {

    long interval = 5000;
    Callback callback = null;

    public HeartbeatThread(long heartbeatInterval, Callback cb) {
        interval = heartbeatInterval;
        callback = cb;
        setDaemon(true);
    }

    public HeartbeatThread(Callback cb) {
        interval = 5000;
        callback = cb;
        setDaemon(true);
    }


    /**
     * run reads interval on every pass, so a new value applies from the next sleep onward.
     */
    public void setInterval(long heartbeatInterval) {
        interval = heartbeatInterval;
    }

    public long getInterval() {
        return interval;
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public Callback getCallback() {
        return callback;
    }

    public void run() {
        // an interrupt during sleep ends the thread
        try {
            // interrupted() both tests and clears the flag. It catches an interrupt that arrives
            // while the callback is running, so the loop still ends between beats.
            while (!interrupted()) {
                callback.onHeartbeat(this);
                Thread.sleep(interval);
            }
            return;
        } catch (InterruptedException e) {}
    }

    /**
     * Returns the interrupt flag read right after setting it. The result is false if the running
     * thread has already cleared the flag, or if interrupt() threw.
     */
    public boolean interruptSafely () {
         try {
            interrupt();
            return isInterrupted();
         } catch (Exception e) {
            return false;
         }
    }
}
