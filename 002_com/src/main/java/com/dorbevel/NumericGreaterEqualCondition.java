/*
 * Tri-state test. resolve returns 1 when the left double is at least the right (3.0 against 3.0
 * gives 1), 0 otherwise, and 2 if either extraction throws NumberFormatException.
 */
package com.dorbevel;

public class NumericGreaterEqualCondition
  implements Resolvable
{
  private DoubleExtractor left;
  private DoubleExtractor right;

  public NumericGreaterEqualCondition(DoubleExtractor left, DoubleExtractor right)
  {
    this.left = left;
    this.right = right;
  }

  public int resolve(PropertyStore2 processor)
  {
    try
    {
      return (left.getDoubleValue(processor) >= right.
        getDoubleValue(processor)) ? 1 : 0;
    }
    catch (NumberFormatException e)
    {
      return 2;
    }
  }
}
