/*
 * Operator table entry matched by exact token text. applyNumeric wraps the two DoubleExtractor
 * operands, left then right, in a HitCountComparator.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericNotEqualsOperator extends NumericOperator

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
    return new HitCountComparator(left, right);

  }

  public NumericNotEqualsOperator (String text)
  {
    this.text = text;
  }


}
