/*
 * Runs the given AutorunHandler repeatedly on a daemon thread. Each pass calls onPoll with this
 * thread and then sleeps interval milliseconds (5000 by default), until an interrupt ends the
 * loop.
 */
package com.calvitro.report.config;

public class PollingThread extends Thread {

    long       interval = 5000;
    AutorunHandler task;

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public long getInterval() {
        return interval;
    }

    public void setTask(AutorunHandler task){
        this.task = task;
    }

    public AutorunHandler getTask() {
        return task;
    }

    public void run(){
        try {
            while (!interrupted()) {
                task.onPoll(this);
                sleep(interval);
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Interrupts the thread, which wakes it from sleep or stops it at the next loop check. It
     * returns the interrupt flag as read straight afterwards.
     */
    public boolean requestStop() {
        try {
            interrupt();
            return isInterrupted();
        } catch (Exception ex) {
        }
        return false;
    }

    public PollingThread(long interval, AutorunHandler task){
        this.interval = interval;
        this.task = task;
        setDaemon(true);
    }

    public PollingThread(AutorunHandler task){
        this.interval = 5000;
        this.task = task;
        setDaemon(true);
    }

}
