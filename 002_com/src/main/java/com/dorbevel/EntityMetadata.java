/*
 * Exposes entry, remote and index collections and a port on top of the ServerConfig settings.
 */
package com.dorbevel;

import java.util.List;
import java.util.Map;

public interface EntityMetadata
    extends ServerConfig
{
  public Map getEntryMap ();

  public List getEntryList ();

  public List getRemoteList ();

  public Map getIndexMap ();

  public int getPort ();
}
