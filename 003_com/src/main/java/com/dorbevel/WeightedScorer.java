package com.dorbevel;

/**
 * A scorer that provides a numeric score.
 */
public interface WeightedScorer extends Marker4
{
  /**
   * Returns a numeric score for the given variables.
   */
  public double score(Variables vars);
}
