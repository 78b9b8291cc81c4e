/*
 * Passes a source's double through unchanged, first recording it as the weight on a setter, once
 * per evaluation.
 */
package com.dorbevel;

public class RecordingNumericValue
  implements DoubleExtractor
{
  private WeightedSetter recorder;
  private DoubleExtractor source;

  public RecordingNumericValue(WeightedSetter recorder,
    DoubleExtractor source)
  {
    this.recorder = recorder;
    this.source = source;
  }

  public double getDoubleValue(PropertyStore2 map)
  {
    double weight = source.getDoubleValue(map);
    recorder.setWeight(map, weight);
    return weight;
  }
}
