/*
 * Resolves both resolvables against one store, yielding 0 when they give the same int and 1
 * otherwise.
 */
package com.dorbevel;

public class DifferenceComparator implements Resolvable
{

  private Resolvable r1, r2;

  public DifferenceComparator(Resolvable r1, Resolvable r2)
  {
    this.r1 = r1;
    this.r2 = r2;
  }

  public int resolve(PropertyStore2 store)
  {
    return r1.resolve(store) == r2.resolve(store) ? 0 : 1;
  }

}
