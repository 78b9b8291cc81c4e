/*
 * Looks up a resource by name and returns its URL.
 */
package com.dorbevel;

import java.net.URL;

public abstract interface ResourceLocator
{
  public abstract URL getResource(String name);
}
