/*
 * Carries a serializable snapshot of one HTTP session: its creation time, last access time, user
 * name and attribute map, held in public fields with getters.
 */
package com.dorbevel.server.http.administration;

import java.io.Serializable;
import java.util.Map;

public class HttpSessionRuntimeInfo
	implements Serializable
{
  public long created;
  public long lastAccessed;
  public Map attributes;
  public String username;

  public HttpSessionRuntimeInfo(long created, long lastAccessed, String username, Map attributes)
  {
    this.created = created;
    this.lastAccessed = lastAccessed;
    this.username = username;
    this.attributes = attributes;
  }

  public long getCreated()
  {
    return created;
  }

  public long getLastAccessed()
  {
    // A last-access time of zero or below is treated as unset, so the creation time is returned
    // instead; created 1000 and lastAccessed 0 give 1000.
    if(lastAccessed <= 0)
      return created;
    else
      return lastAccessed;
  }

  public Map getAttributes()
  {
    return attributes;
  }

  public String getUsername()
  {
    return username;
  }

	/**
	 * Be sure to change this number if you make non backward compatible changes.
	 */
	public final static long serialVersionUID = 845433255546L;
}
