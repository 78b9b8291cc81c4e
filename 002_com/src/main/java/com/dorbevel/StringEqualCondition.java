/*
 * Tri-state string equality. resolve returns 2 if either extracted string is null, 1 if they match
 * by case-sensitive equals, and otherwise 0; both sides are always extracted.
 */
package com.dorbevel;

public class StringEqualCondition
  implements Resolvable
{
  private StringExtractor left;
  private StringExtractor right;

  public StringEqualCondition(StringExtractor left, StringExtractor right)
  {
    this.left = left;
    this.right = right;
  }

  public int resolve(PropertyStore2 processor)
  {
    String leftValue = left.getStringValue(processor);
    String rightValue = right.getStringValue(processor);

    if ((leftValue == null) || (rightValue == null))
      return 2;

    if ((leftValue).equals(rightValue))
      return 1;

    return 0;
  }
}
