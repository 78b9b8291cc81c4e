/*
 * Lets a parse-tree node accept child ConfigNodes through addChild.
 */
package com.dorbevel;

public interface ChildNodeContainer 
{
  public void addChild(ConfigNode child);
}
