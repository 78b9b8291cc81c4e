/*
 * Plain holder that pairs a stylesheet key and system id with its compiled TemplateCache and raw
 * bytes. The constructor stores the key in name.
 */
package com.dorbevel;

public class CachedStylesheet
{
  public String name;
  public String systemId;
  public TemplateCache stylesheet;
  public byte[] bytes;

  public CachedStylesheet(String key, String systemId, TemplateCache stylesheet, byte[] bytes)
  {
    this.name = key;
    this.systemId = systemId;
    this.stylesheet = stylesheet;
    this.bytes = bytes;
  }
}
