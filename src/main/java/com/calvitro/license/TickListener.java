/*
 * Callback that AutoRunContext invokes once per cycle, passing that thread itself.
 */
package com.calvitro.license;

public interface TickListener
{

    public abstract void onTick(AutoRunContext autoruncontext);
}
