/*
 * Predicate deciding whether a single object passes a filter.
 */
package com.dorbevel;

public interface ObjectFilter
{
  public boolean accepts(Object o);
}
