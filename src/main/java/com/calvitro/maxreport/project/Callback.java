package com.calvitro.maxreport.project;

/**
 * A Callback object has an onHeartbeat
 * method which takes a HeartbeatThread.
 */
public interface Callback {

  /**
   * Do the heart beat's work.
   * @param heartbeatThread The HeartbeatThread which called onHeartbeat.
   */
  public void onHeartbeat(HeartbeatThread heartbeatThread);
}
