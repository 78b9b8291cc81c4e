/*
 * Base for selector operators that take two boolean operands. apply casts both operands and hands
 * them to the subclass's applyTyped. A failed cast becomes a compilation error.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public abstract
class AbstractBinaryOperator
  implements SelectorOperator
{
  public Expression apply(ExpressionParser p, CharString c, Expression left, Expression right)
    throws CompilationException
  {
    try
    {
      // A null operand passes the cast unchanged. An operand of any other expression type throws
      // ClassCastException here.
      return applyTyped(p, c, (BooleanExpression) left, (BooleanExpression) right);
    }
    catch (ClassCastException e)
    {
      throw new CompilationException("Invalid operator arguments");
    }
  }
  
  public abstract Expression applyTyped(ExpressionParser p, CharString c, BooleanExpression left, BooleanExpression right)
    throws CompilationException;

  public abstract boolean matchesToken(CharString c);
}
