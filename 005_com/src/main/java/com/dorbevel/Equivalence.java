/*
 * Pluggable hashing and equality; ObjectHashStrategy is the default instance.
 */
package com.dorbevel;

public interface Equivalence 
{
  public final static Equivalence defaultInstance = new ObjectHashStrategy();

  public int hashOf(Object o);
  public boolean same(Object o1, Object o2);
}
