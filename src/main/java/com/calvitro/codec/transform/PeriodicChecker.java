/*
 * Runs as a daemon thread that repeatedly hands itself to its ReportVisitor callback and then
 * sleeps for the interval in milliseconds (5000 by default). The loop ends when the thread is
 * interrupted, through requestStop or otherwise.
 */
package com.calvitro.codec.transform;

public class PeriodicChecker extends Thread {

	long interval = 5000;// 5秒钟
	ReportVisitor callback;

	public void setInterval(long ms) {
		interval = ms;
	}

	public long getInterval() {
		return interval;
	}

	public void setCallback(ReportVisitor visitor) {
		callback = visitor;
	}

	public ReportVisitor getCallback() {
		return callback;
	}

	/**
	 * The interrupt flag is checked before each callback, and an interrupt during sleep ends the
	 * loop through the caught exception; a null callback makes accept throw NullPointerException
	 * and ends the thread.
	 */
	public void run() {
		try {
			while (true) {

				if (interrupted())
					break;

				callback.accept(this);
				sleep(interval);
			}
		} catch (InterruptedException ex) {
			// 如果使用了interrupt(),此处被激活执行
		}
	}

	public boolean requestStop() {
		try {
			interrupt();
			return isInterrupted();
		} catch (Exception ex) {
			return false;
		}
	}

	public PeriodicChecker(long ms, ReportVisitor visitor) {
		interval = ms;
		callback = visitor;
		this.setDaemon(true);
	}

	public PeriodicChecker(ReportVisitor visitor) {
		interval = 5000;
		callback = visitor;
		this.setDaemon(true);
	}
}
