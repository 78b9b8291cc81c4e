/*
 * Operator table entry matched by exact token text. applyNumeric wraps the two DoubleExtractor
 * operands, left then right, in a NumericEqualsExpression.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericEqualsOperator extends NumericOperator

{
  private String text;

  public boolean isOperator(CharString input)
  {
    // A token matches only when equalsText accepts the text given to the constructor.
    return input.equalsText(text);
  }

  public Marker2 applyNumeric(ExpressionParser expParser,
                              CharString input,
                              DoubleExtractor left,
                              DoubleExtractor right)
    throws CompilationException
  {
    return new NumericEqualsExpression(left, right);

  }

  public NumericEqualsOperator (String text)
  {
    this.text = text;
  }


}
