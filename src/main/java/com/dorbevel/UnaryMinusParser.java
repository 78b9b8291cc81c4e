/*
 * Parses a token beginning with '-' by parsing the remainder as a numeric expression and wrapping
 * it in NegatedNumber, so -x parses x. The left and right operands are ignored.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class UnaryMinusParser
  implements OperatorSpec
{
  public boolean matches(CharString string)
  {
    return string.startsWith("-");
  }

  public Marker4 build(ExpressionParser parser, CharString op, Marker4 left, Marker4 right)
    throws CompilationException
  {
    CharString rest = op.substring(1);

    Marker4 operand = parser.parse(rest);

    if (!(operand instanceof WeightedScorer)) {
      throw new CompilationException("Expected numeric expression to follow '-'");
    }

    return new NegatedNumber((WeightedScorer)operand);
  }
}
