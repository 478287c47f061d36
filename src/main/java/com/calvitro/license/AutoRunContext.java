/*
 * Runs a callback repeatedly on a daemon thread. run calls the listener's onTick, then sleeps for
 * interval milliseconds, and repeats until the thread is interrupted, normally through cancel.
 */
package com.calvitro.license;

public class AutoRunContext extends Thread
{

    public void setInterval(long newInterval)
    {
        interval = newInterval;
    }

    public long getInterval()
    {
        return interval;
    }

    public void setListener(TickListener newListener)
    {
        listener = newListener;
    }

    public TickListener getListener()
    {
        return listener;
    }

    public void run()
    {
        try
        {
            while(!interrupted()) 
            {
                // The first tick fires at once. Because the sleep starts when a tick ends, a 5000
                // ms interval with 1 s ticks starts ticks about 6 s apart.
                listener.onTick(this);
                // An interrupt during the sleep throws here and ends the loop. A negative interval
                // makes sleep throw IllegalArgumentException, which ends the thread.
                Thread.sleep(interval);
            }
        }
        catch(InterruptedException e) { }
    }

    public boolean cancel()
    {
        try
        {
            interrupt();
            return isInterrupted();
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public AutoRunContext(long interval_value, TickListener newListener)
    {
        interval = 5000L;
        interval = interval_value;
        listener = newListener;
        // Daemon, so a running ticker does not keep the JVM alive.
        setDaemon(true);
    }

    public AutoRunContext(TickListener newListener)
    {
        interval = 5000L;
        listener = newListener;
        setDaemon(true);
    }

    long interval;
    TickListener listener;
}
