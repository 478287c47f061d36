package com.calvitro.maxreports.scheduler;

/**
* 周期性执行任务的线程类.
* 
* 示例用法：
* <PRE>
*    public class PollExample implements PollListener {
*      // 一个可以定时执行的任务。每两秒钟打印一次日期。
* 
*      public PollExample() {
* 
*         PollThread pt = new PollThread(2000, this);
* 
*         // 每十秒钟取消一次任务
* 
*         try {
*            pt.start();
* 
*            // 让它运行10秒钟
*            pt.sleep(10000);
* 
*            pt.cancel();
*            pt.join();
*         } catch (InterruptedException e) {
*         }
* 
*         Sop ("done");
*      }
* 
*      // 列表器中的任务处理.
*      public void onPoll (PollThread thread) {
*         Sop("  " + new fDate());
*      }
* 
*      public static void main (String[] inArgs) {
*         new PollExample();
*      }
*    }
* </PRE>
* 
* PollThread 类可实现{@link java.lang.Runnable}接口:
* <PRE>
*    public class PollExample2 implements PollListener, Runnable {
*       // 一个可以定时执行的任务。每两秒钟打印一次日期。
* 
*       PollThread pollThread = new PollThread(2000, this);
* 
*       public PollExample2() {
* 
*          // 每十秒钟取消一次任务
* 
*          new Thread(this).start();
* 
*          // 让它运行10秒钟
*          pollThread.sleep(10000);
* 
*          pollThread.cancel();
* 
*          Sop ("done");
*       }
* 
*       // 列表器中的任务处理.
*       public void onPoll (PollThread thread) {
*          Sop("  " + new fDate());
*       }
* 
*       public static void main (String[] inArgs) {
*          new PollExample2();
*       }
* 
*       public void run () {
*          pollThread.run();
*       }
*    }
* </PRE>
* 
* @see PollListener
*/
public class PollThread extends Thread {
   /**
	* Poll间隔,单位为毫秒.
	*/
   long interval = 5000L;
   
   /**
   * 轮循任务监听器.
   */
   PollListener listener;
   
   /**
   * 设置Poll间隔.
   * @param interval The new interval value (milliseconds).
   */

   public void setInterval (long interval) {
      // Takes effect at the next sleep. A negative value makes sleep throw and ends the thread.
      this.interval = interval;
   }
   
   /**
   * 获取Poll间隔.
   * @return The interval value (milliseconds).
   */

   public long getInterval () {
      return interval;
   }
   
   /**
   * 设置轮循任务监听器.
   * @param listener 任务监听器.
   */

   public void setListener (PollListener listener) {
      this.listener = listener;
   }
   
   /**
   * 获取轮循任务监听器.
   * @return The {@link PollListener}.
   */

   public PollListener getListener () {
      return listener;
   }

   /**
   * 线程执行处理.
   */
   public void run () {
      // A null listener, or an unchecked exception from onPoll, ends the thread.
      try {
         // The listener runs once at start, before the first sleep. After that it runs every
         // interval milliseconds plus the time onPoll takes. interrupted() clears the flag, so an
         // interrupt during onPoll ends the loop at this check.
         while (! interrupted()) {
            // 通知回调任务处理.
            listener.onPoll(this);
            // 停住interval毫秒.
            sleep(interval);
         }
      } catch (InterruptedException e) {
         // 被中断时结束轮循.
      }
   }
   
   /**
   * 取消轮循.
   * @return true if cancelling.
   */
   public boolean cancel () {
      try {
         interrupt();
         // Reports the flag just after interrupt(). The loop may already have cleared it, so false
         // can still mean polling stops.
         return isInterrupted();
      } catch (Exception e) {
         return false;
      }
   }
   
   /**
   * Constructor.
   * 
   * @param intervalMs Polling interval in Milliseconds.
   * @param listener {@link PollListener}.
   */
   public PollThread (long intervalMs, PollListener listener) {
      super();
      this.interval = intervalMs;
      this.listener = listener;
      // Daemon status must be set before start(). It lets the JVM exit while polling continues.
      this.setDaemon(true);
   }// Constructor

   /**
   * <P>Usage Notes:</P>
   * <OL>
   *    <LI>The default polling interval specifies 5 seconds.</LI>
   *    <LI>Use the {@link #setInterval(long)} method to set the interval.</LI>
   * </OL>
   * 
   * @param listener {@link PollListener}.
   */
   public PollThread (PollListener listener) {
      super();
      this.interval = 5000L;
      this.listener = listener;
      this.setDaemon(true);
   }// Constructor
}// class
