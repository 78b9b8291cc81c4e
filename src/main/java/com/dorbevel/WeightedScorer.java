package com.dorbevel;

/**
 * A scorer that provides a numeric score.
 */
public interface WeightedScorer extends Marker4
{
  /**
   * Returns the numeric value for the given variables.
   */
  public double evaluateNumber(Variables vars);
}
