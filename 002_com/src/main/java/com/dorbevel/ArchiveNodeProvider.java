/*
 * Supplies a root DocumentFrame through a single getter.
 */
package com.dorbevel;

public interface ArchiveNodeProvider
{
  public DocumentFrame getRootNode();
}
