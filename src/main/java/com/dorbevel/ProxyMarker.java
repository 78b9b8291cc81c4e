package com.dorbevel;

/**
 * Marker interface.
 */
public interface ProxyMarker
{
  // This interface has no methods
}
