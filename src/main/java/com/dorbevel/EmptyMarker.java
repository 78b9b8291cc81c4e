package com.dorbevel;

/**
 * Marker interface without members.
 */
public interface EmptyMarker
{
  /**
   * The lone semicolon declares nothing; the interface stays empty.
   */
  ;
}
