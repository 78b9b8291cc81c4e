/*
 * Callback invoked by PeriodicTimer once per elapsed interval.
 */
package com.dorbevel;

public interface TickListener {

  public void tick();

}
