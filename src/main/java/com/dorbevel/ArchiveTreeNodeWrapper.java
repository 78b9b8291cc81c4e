package com.dorbevel;

/**
 * Stands for a tree node where an action is handed the wrapper instead of the node.
 */
public interface ArchiveTreeNodeWrapper
{
  public Object getNode();
}
