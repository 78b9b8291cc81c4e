/*
 * Recognizes one fixed operator token and turns its two operands into an AssignmentExpression,
 * with the left operand as a ValueSink and the right operand as a WeightedScorer.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ArrayIndexOperator implements OperatorSpec
{
  private String operatorToken;

  /** @inheritDoc */
  public boolean matches( CharString token )
  {
    return token.contentEquals(operatorToken);
  }

  /** @inheritDoc */
  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    // Operands of any other type end in a ClassCastException here, not a CompilationException.
    return new AssignmentExpression
      ((ValueSink) left, (WeightedScorer) right);
  }

  public ArrayIndexOperator
    ( String operatorToken )
  {
    this.operatorToken = operatorToken;
  }
}
