/*
 * Runs a daemon loop that passes itself to the listener's visit method and then sleeps the set
 * interval, 5000 ms unless given, before the next round. Interrupting the thread, through cancel
 * or directly, ends the loop.
 */
package com.calvitro.app.util;

/**
 * 按固定间隔回调侦听器的守护线程
 */
public class PollingThread extends Thread{
	long sleepInterval=5000;
	ConfigVisitor listener;
	
	/**
	 * 设定线程等待间隔
	 */
	public void setSleepInterval(long newInterval) {
		this.sleepInterval = newInterval;
	}
	
	/**
	 * 获取当前等待间隔
	 */
	public long getSleepInterval() {
		return this.sleepInterval;
	}
	
	/**
	 * 设定侦听器
	 */
	public void setListener(ConfigVisitor lis) {
		this.listener = lis;
	}
	
	/**
	 * 获取目前侦听器
	 */
	public ConfigVisitor getListener() {
		return this.listener;
	}
	
	/**
	 * 执行线程
	 */
	public void run() {
		try {
			while (!interrupted()) {
				this.listener.visit(this);
				// An interrupt during this sleep throws InterruptedException, which the empty
				// catch absorbs so run simply returns.
				this.sleep(this.sleepInterval);
			}
		} catch (InterruptedException intEx) {
		}
	}
	
	/**
	 * 终止当前线程
	 */
	public boolean cancel() {
		try {
			interrupt();
			return isInterrupted();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 构造轮询线程
	  * <p> 参数说明：  时间间隔，配置文件侦听器</p>
	 */
	public PollingThread(long sleepInterval, ConfigVisitor lis) {
		super();
		this.sleepInterval = sleepInterval;
		this.listener = lis;
		// Set before start, as a daemon flag must be; the JVM can then exit while polling is still
		// running.
		this.setDaemon(true);
	}
	
	/**
	 * 构造轮询线程
	  * <p> 参数说明： 配置文件侦听器 </p>
	 */
	public PollingThread(ConfigVisitor lis) {
		super();
		this.sleepInterval=5000;
		this.listener = lis;
		this.setDaemon(true);
	}
}
