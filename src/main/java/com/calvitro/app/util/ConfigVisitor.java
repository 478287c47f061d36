/*
 * Defines a single-method callback that implementations apply to a PollingThread.
 */
package com.calvitro.app.util;

public interface ConfigVisitor {
  
  public void visit(PollingThread pollingThread);
}
