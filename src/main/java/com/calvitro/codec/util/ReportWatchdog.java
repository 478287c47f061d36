package com.calvitro.codec.util;

/**
 * <p>报表定时监听</p>
 */

public class ReportWatchdog extends Thread
{
  /** 时间间隔（单位，毫秒） */
  long   intervalMillis = 5000;
  /** 监听程序句柄 */
  EntryHandler handler;

  /**
   * 重新设定时间间隔
   * 
   * @param millis 时间间隔（单位，毫秒）
   */
  public void setIntervalMillis(long millis)
  {
    intervalMillis = millis;
  }

  /**
   * 获得时间间隔
   * 
   * @return 时间间隔
   */
  public long getIntervalMillis()
  {
    return intervalMillis;
  }
  
  /**
   * 设定监听程序
   * 
   * @param entryhandler 监听程序接口
   */
  public void setHandler(EntryHandler entryhandler)
  {
    this.handler = entryhandler;
  }

  /**
   * 获得监听程序
   * 
   * @return 监听程序接口
   */
  public EntryHandler getHandler()
  {
    return handler;
  }

  /**
   * 按照定时时间设定运行监听程序
   */
  public void run()
  {
    try
    {
      // The handler runs immediately on start, then every interval after it returns. The real
      // period is the handling time plus intervalMillis.
      while (!interrupted())
      {
        // handler must be non-null. Any exception from handle other than InterruptedException ends
        // the thread.
        handler.handle(this);
        Thread.sleep(intervalMillis);      
      }
    } catch (InterruptedException ex)
    {

    }
  }

  /**
   * 尝试停止定时程序
   * 
   * @return 停止定时程序成功：true，失败：false
   */
  public boolean requestStop()
  {
    try
    {
      interrupt();
      // The flag is read right after interrupt(), so true only means the request was set, not that
      // run() has finished.
      return isInterrupted();        
    } catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * 构造函数（采用定义时间参数启动）
   * 
   * @param millis 时间间隔
   * @param entryhandler 监听程序接口
   */
  public ReportWatchdog(long millis, EntryHandler entryhandler)
  {
    intervalMillis = millis;
    handler = entryhandler;
    // Daemon, so this thread never keeps the JVM alive by itself.
    setDaemon(true);
  }

  /**
   * 构造函数（采用缺省时间参数启动）
   * 
   * @param entryhandler 监听程序接口
   */
  public ReportWatchdog(EntryHandler entryhandler)
  {
    intervalMillis = 5000;
    handler = entryhandler;
    setDaemon(true);
  }
}
