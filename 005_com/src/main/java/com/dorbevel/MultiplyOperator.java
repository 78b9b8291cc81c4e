/*
 * For a token equal to its symbol ("*" in the default parser list), this operator builds a
 * Multiplication of the two numeric operands.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class MultiplyOperator
    extends BinaryOperator
{
  private String symbol;

  public MultiplyOperator(String symbol)
  {
    this.symbol = symbol;
  }

  public boolean matchesToken(CharString token)
  {
    return token.equalsString(symbol);
  }

  public Expression apply(ExpressionParser parser, CharString op, DoubleValueProvider a, DoubleValueProvider b)
    throws CompilationException
  {
    return new Multiplication(a, b);
  }
}
