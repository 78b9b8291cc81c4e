/*
 * Single-method interface that maps a name string to a URL.
 */
package com.dorbevel;

import java.net.URL;

public interface UrlResolver2
{
  public URL resolveUrl(String name);
}
