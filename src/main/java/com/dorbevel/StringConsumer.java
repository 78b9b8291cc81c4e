package com.dorbevel;

/**
 * A simple callback interface for consuming String instances.
 */
public interface StringConsumer
{
  /**
   * Consume a String
   */
  void accept(String str);
}
