/*
 * Builds the node for the <> operator by picking a comparison from the kinds of its two operands.
 * Two numeric operands give NumericValueDifference, two NameResolver operands give
 * StringValueDifference, and two boolean operands give InequalityComparison. Mixed or unsupported
 * operands raise a CompilationException whose message, chosen from the left operand's kind, names
 * the kind of expression expected after <>.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NotEqualOperator implements OperatorSpec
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
    // The checks run in this order, so an operand pair that implements several of these interfaces
    // is compared numerically first.
    if (left instanceof WeightedScorer && right instanceof WeightedScorer)
    {
      return new NumericValueDifference((WeightedScorer) left, (WeightedScorer) right);
    }
    else if (left instanceof NameResolver && right instanceof NameResolver)
    {
      if (!(right instanceof NameResolver))
      {
        throw new CompilationException("Expected string expression");
      }

      return new StringValueDifference((NameResolver) left, (NameResolver) right);
    }
    else if (left instanceof BooleanExpression && right instanceof BooleanExpression)
    {
      if (!(right instanceof BooleanExpression))
      {
        throw new CompilationException("Expected boolean expression");
      }

      return new InequalityComparison
        (
          (BooleanExpression) left, (BooleanExpression) right
        );
    }
    else if (left instanceof WeightedScorer)
    {
      // Example: a numeric left operand with a string right operand reaches here and reports that
      // a numeric expression was expected.
      throw new CompilationException("Expected numeric expression after <>");
    }
    else if (left instanceof NameResolver)
    {
      throw new CompilationException("Expected string expression after <>");
    }
    else if (left instanceof BooleanExpression)
    {
      throw new CompilationException("Expected boolean expression after <>");
    }
    else
    {
      throw new CompilationException
        ("Expected numeric, string or boolean expression as <> operator arguments");
    }
  }

  public NotEqualOperator
    ( String operatorToken )
  {
    this.operatorToken = operatorToken;
  }
}
