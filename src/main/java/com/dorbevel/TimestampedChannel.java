package com.dorbevel;

/**
 * A session's route in the load balancer: the backend server the session is bound to, and when
 * the route was last used (ClusterRouter expires the routes unused for its session timeout).
 */
public class TimestampedChannel
{
  public BackendServer channel;
  public long lastUsed;

  public TimestampedChannel(BackendServer channel)
  {
    this.channel = channel;
    this.lastUsed = System.currentTimeMillis();
  }
}
