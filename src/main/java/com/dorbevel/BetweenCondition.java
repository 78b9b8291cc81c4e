/*
 * Evaluates an inclusive numeric range test as a three-valued result: 1 for true, 0 for false, and
 * 2 when an operand throws NumberFormatException. Negation flips only the 1 and 0 results.
 */
package com.dorbevel;

public class BetweenCondition
  implements BooleanExpression
{
  private WeightedScorer leftValue;
  private WeightedScorer lowerBound;
  private WeightedScorer upperBound;
  private boolean negated;

  public int evaluate(Variables variableContext)
  {
    try
    {
      double number = this.leftValue.evaluateNumber(variableContext);

      // The upper bound is evaluated only when the lower test passes. For example, 5 between 1 and
      // 5 gives 1, or 0 when negated.
      boolean result = (number >= this.lowerBound.evaluateNumber(variableContext)) && (number <= this.upperBound.evaluateNumber(variableContext));

      return (result ^ this.negated) ? 1 : 0;
    }
    catch (NumberFormatException nfe) {
    }
    return 2;
  }

  public BetweenCondition(WeightedScorer leftValue, WeightedScorer lowerBound, WeightedScorer upperBound, boolean negated)
  {
    this.leftValue = leftValue;
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.negated = negated;
  }
}
