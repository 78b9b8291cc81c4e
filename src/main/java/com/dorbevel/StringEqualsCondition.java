/*
 * Three-valued test on two resolved names: it returns 2 when either name resolves to null,
 * otherwise 1 if they are equal and 0 if not.
 */
package com.dorbevel;

public class StringEqualsCondition
  implements BooleanExpression
{
  private NameResolver left;
  private NameResolver right;

  public int evaluate(Variables v)
  {
    String left = this.left.resolveName(v);
    String right = this.right.resolveName(v);

    if ((left == null) || (right == null)) {
      return 2;
    }

    if (left.equals(right)) {
      return 1;
    }
    return 0;
  }

  public StringEqualsCondition(NameResolver aleft, NameResolver aright) {
    this.left = aleft;
    this.right = aright;
  }
}
