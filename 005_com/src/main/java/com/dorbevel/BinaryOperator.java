/*
 * Base for two-operand numeric operators. The general apply casts both parsed operands to
 * DoubleValueProvider and passes them to the typed apply that each subclass implements, while
 * matchesToken chooses the token that selects the operator.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public abstract class BinaryOperator
	implements SelectorOperator
{
  public Expression apply(ExpressionParser parser,
                          CharString op,
                          Expression a,
                          Expression b)
    throws CompilationException
  {
    try
    {
      return apply(parser, op, (DoubleValueProvider)a, (DoubleValueProvider)b);
    } catch(ClassCastException e)
    {
      // A ClassCastException becomes a compilation error only when an operand is not numeric, such
      // as the VoidExpression of an empty side. One raised inside the typed apply is rethrown as
      // it is.
      if(!(a instanceof DoubleValueProvider) || !(b instanceof DoubleValueProvider))
      {
        throw new CompilationException("Invalid operator arguments, expected a numeric value");
      } else
      {
        throw e;
      }
    }
  }

  public abstract Expression apply(ExpressionParser parser,
                                   CharString op,
                                   DoubleValueProvider a,
                                   DoubleValueProvider b)
    throws CompilationException;

  public abstract boolean matchesToken(CharString token);
}
