/*
 * Describes a configuration source: its URLs, display name, entry list, naming context, and
 * clustered, local, read-only, deployed and other flags.
 */
package com.dorbevel;

import java.net.URL;

import javax.naming.Context;

public interface ConfigSource
{
  public URL getDocumentUrl();

  public String getDisplayName();

  public boolean isEnabled3();

  public java.util.List getEntries();

  public boolean isClustered();

  public boolean isLocal();

  public URL getRootUrl();

  public boolean isReadOnly();

  public boolean isDeployed();

  public URL[] getUrls();

  public Context getNamingContext();
}
