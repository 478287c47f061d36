/*
 * Callback contract whose implementers receive each ConfigEvent passed to visit.
 */
package com.calvitro.app.util;

public interface ConfigVisitor {
  
  public void visit(ConfigEvent configEvent);
}
