/*
 * Compares two numbers taken from a PropertyStore2 and encodes the outcome as an int. It returns 1
 * when the first is smaller, 0 when it is equal or larger, and 2 when either extraction throws
 * NumberFormatException.
 */
package com.dorbevel;

public class HitCountComparator
  implements Resolvable
{
  private DoubleExtractor first;
  private DoubleExtractor second;

  public HitCountComparator
    ( DoubleExtractor first
    , DoubleExtractor second
    )
  {
    this.first  = first;
    this.second = second;
  }
    
  public int resolve(PropertyStore2 store)
  {
    try
    {
      if
        (  first.getDoubleValue( store )
          <
           second.getDoubleValue( store )
        )
      {
        return 1;
      }
      else
        return 0;
    }
    catch( NumberFormatException nfe )
    {
      return 2;
    }
  }
}
