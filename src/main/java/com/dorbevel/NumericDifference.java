/*
 * Scorer whose value is left minus right, with both evaluated against the same variables on each
 * call; for example, 7 and 2 give 5.
 */
package com.dorbevel;

public class NumericDifference
  implements WeightedScorer
{
  private WeightedScorer left;
  private WeightedScorer right;

  public double evaluateNumber(Variables variables)
  {
    return this.left.evaluateNumber(variables) - 
      this.right.evaluateNumber(variables);
  }

  public NumericDifference(WeightedScorer left, WeightedScorer right) {
    this.left = left;
    this.right = right;
  }
}
