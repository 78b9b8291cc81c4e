/*
 * Scorer whose value is the operand's value with its sign flipped, evaluated on each call.
 */
package com.dorbevel;

public class NegatedNumber
  implements WeightedScorer
{
  private WeightedScorer operand;

  public double evaluateNumber(Variables variables)
  {
    return -this.operand.evaluateNumber(variables);
  }

  public NegatedNumber(WeightedScorer operand) {
    this.operand = operand;
  }
}
