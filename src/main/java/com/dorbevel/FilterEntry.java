/*
 * Mutable record grouping byte-string name, value and path with an enabled flag, descriptor,
 * Filter instance and holder; it has no behaviour.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.util.ByteString;

import javax.servlet.Filter;

public class FilterEntry
{
  public ByteString nameBytes;
  public ByteString valueBytes;
  public boolean enabled;
  public ByteString pathBytes;
  public FilterDescriptor descriptor;

  public Filter filter;
  public ServletFilterHolder holder;
}
