/*
 * Declares one accessor, getName, that returns a name.
 */
package com.dorbevel;

public interface RendererKeyed
{
  public String getName();
}
