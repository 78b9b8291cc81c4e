/*
 * Public field holder for a cached object, its binding and its access and expiry times.
 */
package com.dorbevel;

public class CacheEntry 
{
  public long lastAccessTime;
  public long expirationTime;
  public InterfaceCollector binding;
  public Object data;
}
