/*
 * Wrapper that forwards long-value and size requests to the wrapped context with its prefix
 * prepended to each name, so prefix "x." and name "y" become "x.y". When the wrapped context lacks
 * the capability, setLongValue returns false and both getters return 0.
 */
package com.dorbevel;

import java.io.IOException;

import javax.naming.Context;

public class PrefixedContext
  extends PrefixedContext2
  implements LongStore, SizeProvider
{
  public boolean setLongValue(String name, long value)
    throws IOException
  {
    if ((this.context instanceof LongStore)) {
      return ((LongStore)this.context).setLongValue(this.prefix.concat(name), value);
    }
    return false;
  }
  
  public long getLongValue(String name)
    throws IOException
  {
    if ((this.context instanceof LongStore)) {
      return ((LongStore)this.context).getLongValue(this.prefix.concat(name));
    }
    return 0L;
  }
  
  public long getSize(String name)
    throws IOException
  {
    if ((this.context instanceof SizeProvider)) {
      return ((SizeProvider)this.context).getSize(this.prefix.concat(name));
    }
    return 0L;
  }
  
  public PrefixedContext(Context context, String prefix)
  {
    super(context, prefix);
  }
}
