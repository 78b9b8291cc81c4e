/*
 * Recognizes the single operator token given at construction and builds a LessOrEqualCondition of
 * the left operand against the right. The operands arrive already typed as WeightedScorer, and
 * neither the parser nor the token is used.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericOperator2 extends AbstractOperator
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
    return new LessOrEqualCondition(left, right);
  }

  public NumericOperator2
    ( String operatorToken )
  {
    this.operatorToken = operatorToken;
  }
}
