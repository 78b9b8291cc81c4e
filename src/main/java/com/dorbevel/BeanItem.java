/*
 * Tree nodes implement this to report a node-type string, such as "bean" or "ejbJar".
 */
package com.dorbevel;

public interface BeanItem
{
  public String getNodeType();
}
