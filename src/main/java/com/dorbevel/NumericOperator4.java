/*
 * Recognizes one configured token and builds a NumericSumExpression from two numeric operands.
 * When only the right operand is numeric, the token acts as a prefix and the right operand is
 * returned unchanged.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumericOperator4 extends AbstractOperator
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
    try
    {
      // Example: with a VoidValue on the left and a numeric right operand, the result is the right
      // operand itself, and no sum node is built.
      if (!(left instanceof WeightedScorer) &&
        right instanceof WeightedScorer)
      {
        return (WeightedScorer) right;
      }

      return applyNumericOperator
        (
          parser,
          token,
          (WeightedScorer) left,
          (WeightedScorer) right
        );
    }
    catch (ClassCastException e)
    {
      if (left instanceof WeightedScorer &&
        right instanceof WeightedScorer
      )
      {
        // When both operands are numeric the casts cannot have failed, so the exception came from
        // applyNumericOperator and is passed on rather than reported as a bad argument.
        throw e;
      }

      throw new CompilationException
        ("Invalid operator arguments, expected a numeric value");
    }
  }

  public Marker4 applyNumericOperator
    ( ExpressionParser parser,
      CharString token,
      WeightedScorer left,
      WeightedScorer right
    ) throws CompilationException {
    return new NumericSumExpression(left, right);
  }

  public NumericOperator4
    ( String operatorToken )
  {
    this.operatorToken = operatorToken;
  }
}
