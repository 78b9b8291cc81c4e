/*
 * Recognizes the single operator token given at construction and builds a PowerExpression from the
 * left and right operands, in that order. The operands arrive already typed as WeightedScorer, and
 * neither the parser nor the token is used.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericOperator3 extends AbstractOperator
{
  private String operatorToken;

  /** @inheritDoc */
  public boolean matches( CharString token )
  {
    return token.contentEquals(operatorToken);
  }

  /** @inheritDoc */
  public Marker4 applyNumericOperator
    ( ExpressionParser parser,
      CharString token,
      WeightedScorer left,
      WeightedScorer right
    ) throws CompilationException {
    return new PowerExpression(left, right);
  }

  public NumericOperator3
    ( String operatorToken )
  {
    this.operatorToken = operatorToken;
  }
}
