/*
 * Serializable snapshot of one session's creation time, last access time, user name and attribute
 * map, all fixed at construction with no setters.
 */
package com.dorbevel.server.http.administration;

import java.io.Serializable;
import java.util.Map;

/**
 * Container for runtime session info.
 */

public class HttpSessionRuntimeInfo implements Serializable
{
  private static final long serialVersionUID = 845433255546L;

  private long created;
  private long lastAccessed;
  private String username;
  private Map attributes;
  
  public long getCreated() 
  {
    return created;
  }
  
  public long getLastAccessed() 
  {
    // A last-access time of zero or below counts as never accessed, so the creation time is
    // reported instead, e.g. created 1000 and lastAccessed 0 give 1000.
    if (lastAccessed <= 0L)
    {
      return created;
    }
    
    return lastAccessed;
  }
  
  public String getUsername() 
  {
    return username;
  }
  
  public Map getAttributes() 
  {
    return attributes;
  }
  
  public HttpSessionRuntimeInfo(long created, long lastAccessed, String username, Map attributes)
  {
    this.created = created;
    this.lastAccessed = lastAccessed;
    this.username = username;
    this.attributes = attributes;
  }
}
