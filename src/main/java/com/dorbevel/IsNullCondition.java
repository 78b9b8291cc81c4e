/*
 * Tests a value for absence and returns 1 or 0, flipped when negated.
 */
package com.dorbevel;

public class IsNullCondition implements BooleanExpression
{
  private NameResolver operand;
  private String columnName;
  private boolean negated;

  public int evaluate(Variables variableContext)
  {
    String columnName = this.columnName;

    // For a named parameter reference, the result is isDefined XOR negated, using the name
    // captured in the constructor. Other operands are resolved and compared with null.
    if (columnName != null) {
      return (variableContext.isDefined(columnName) ^ this.negated) ? 1 : 0;
    }

    String value = this.operand.resolveName(variableContext);

    return ((value == null) ^ this.negated) ? 1 : 0;
  }

  public IsNullCondition(NameResolver operand, boolean negated)
  {
    this.operand = operand;

    if ((operand instanceof ParameterReference2)) {
      this.columnName = ((ParameterReference2)operand).getName();
    }
    this.negated = negated;
  }
}
