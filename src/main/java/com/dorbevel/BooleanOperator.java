/*
 * Base for operators whose two operands must both be boolean expressions. build checks the operand
 * types and hands them to createExpression, which subclasses implement to produce the node.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public abstract class BooleanOperator implements OperatorSpec
{
  /** @inheritDoc */
  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    try
    {
      return createExpression
        (
          parser,
          token,
          (BooleanExpression) left,
          (BooleanExpression) right
        );
    }
    catch (ClassCastException e)
    {
      // A failed cast of either operand becomes this compile error. A ClassCastException raised
      // inside createExpression is also caught here and reported the same way.
      throw new CompilationException
        ("Invalid operator arguments");
    }
  }

  public abstract Marker4 createExpression
    ( ExpressionParser parser, CharString token,
      BooleanExpression left, BooleanExpression right )
    throws CompilationException;
}
