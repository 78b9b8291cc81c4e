/*
 * Read-only view of a deployable archive: its naming context, root and META-INF URLs, libraries,
 * default data source and state flags.
 */
package com.dorbevel;

import java.net.URL;
import java.util.List;

import javax.naming.Context;

public interface ArchiveInfo
{
  Context getContext();
  URL getMetaInfUrl();
  List getLibraries();
  URL getRootUrl();
  boolean isExploded();
  boolean isValid();
  URL[] getUrls();
  boolean isReadOnly();
  String getDefaultDataSource();
  boolean isSigned();
  boolean isNested();
}
