/*
 * Plain mutable holder for three strings: a URI, a prefix and a tag name.
 */
package com.dorbevel;

public class NameTriple
{
  public String uri;
  public String prefix;
  public String tagName;
}
