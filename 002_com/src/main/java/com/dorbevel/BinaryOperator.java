/*
 * Base for two-operand operators. createExpression casts both markers to Resolvable and passes
 * them to the subclass's apply. isOperator tells whether a token names this operator.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public abstract class BinaryOperator
  implements SelectorOperatorTable
{
  public Marker2 createExpression(ExpressionParser parser,
    CharString string,
    Marker2 m1, Marker2 m2)
    throws CompilationException
  {
    try
    {
      return apply(parser, string, (Resolvable) m1, (Resolvable) m2);
    }
    catch (ClassCastException e)
    {
      throw new CompilationException("Invalid operator arguments");
    }
  }

  public abstract Marker2 apply(ExpressionParser parser, CharString
    string, Resolvable r1, Resolvable r2)
  throws CompilationException;

  public abstract boolean isOperator(CharString string);
}
