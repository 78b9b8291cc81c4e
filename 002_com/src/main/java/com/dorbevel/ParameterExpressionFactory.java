/*
 * Fallback parser entry: it accepts every token and turns the token text into a
 * ParameterExpression, ignoring both operands.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ParameterExpressionFactory implements SelectorOperatorTable
{
  public boolean isOperator(CharString o)
  {
    return true;
  }

  public Marker2 createExpression(ExpressionParser parser, CharString o, Marker2 left, Marker2 right)
      throws CompilationException
  {
    return new ParameterExpression(o);
  }
}
