/*
 * Declares one callback that receives a PeriodicChecker to act on.
 */
package com.calvitro.codec.transform;

public interface ReportVisitor {

public void accept(PeriodicChecker checkForResources);

}
