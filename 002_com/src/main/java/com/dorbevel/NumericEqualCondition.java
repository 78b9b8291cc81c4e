/*
 * Tri-state numeric equality test. resolve returns 1 when both extracted doubles are equal, 0 when
 * they differ, and 2 when either extraction throws NumberFormatException.
 */
package com.dorbevel;

public class NumericEqualCondition
  implements Resolvable
{
  private DoubleExtractor left;
  private DoubleExtractor right;

  public NumericEqualCondition(DoubleExtractor left,
    DoubleExtractor right)
  {
    this.left = left;
    this.right = right;
  }

  public int resolve(PropertyStore2 processor)
  {
    try
    {
      return (left.getDoubleValue(processor) == right.
        getDoubleValue(processor)) ? 1 : 0;
    }
    catch (NumberFormatException e)
    {
      return 2;
    }
  }
}
