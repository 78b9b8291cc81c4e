package com.dorbevel;

/*
 Callback that receives numeric values together with the variables
 they were evaluated against.
*/
public interface ValueSink
{
  /**
   * Nothing is returned, so a sink can act only through side effects.
   */
  void applyValue(Variables vars, double value);
}
