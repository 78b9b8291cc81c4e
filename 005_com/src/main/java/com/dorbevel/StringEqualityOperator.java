/*
 * Boolean expression comparing two string values with equals. It gives 1 for equal and 0 for
 * unequal.
 */
package com.dorbevel;

public
class StringEqualityOperator
  implements BooleanExpression
{
  private StringValueProvider left;
  private StringValueProvider right;

  public StringEqualityOperator(StringValueProvider left, StringValueProvider right)
  {
    this.left  = left;
    this.right = right;
  }

  public int evaluate(PropertyAccessor p)
  {
    String lv = left.getStringValue(p);
    String rv = right.getStringValue(p);

    // A null on either side gives 2 rather than a comparison.
    if (lv == null || rv == null)
      return 2;

    return lv.equals(rv) ? 1 : 0;
  }
}
