/*
 * Public-field record pairing some content with its owner, its creation time and its access time.
 */
package com.dorbevel;

public class TimedEntry
{
  public long createdTime;
  public long accessTime;
  public RemoteInterfaceCollector owner;
  public Object content;
}
