/*
 * Sends lookups under a fixed prefix name to a sub-context and all other lookups to the base
 * delegate. close shuts down both.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class PrefixedNamingContext extends ContextDelegate
{
  protected String prefixString;
  protected Name prefixName;
  protected Context subContext;

  public void close()
    throws NamingException
  {
    getDelegate().close();
    subContext.close();
  }

  public PrefixedNamingContext(Context baseContext, Context subContext, Name prefixName)
  {
    super(baseContext);
    this.subContext = subContext;
    this.prefixName = prefixName;
    prefixString = prefixName.toString();
  }

  public Object lookup(Name name)
    throws NamingException
  {
    // Compares whole name components. With the prefix java:comp/env, the name
    // java:comp/env/jdbc/ds is looked up as jdbc/ds in the sub-context, and the bare prefix
    // returns the sub-context itself.
    if(name.size() >= prefixName.size() && name.getPrefix(prefixName.size()).equals(prefixName))
    {
      if(name.size() == prefixName.size())
        return subContext;

      return subContext.lookup(name.getSuffix(prefixName.size()));
    }
    else
      return getDelegate().lookup(name);
  }

  public Object lookup(String name)
    throws NamingException
  {
    if(name.startsWith(prefixString))
    {
      if(name.length() == prefixString.length())
        return subContext;
      // Only a slash directly after the prefix counts as a match. A name that is the prefix plus
      // other characters falls through to the delegate.
      if(name.charAt(prefixString.length()) == '/')
        return subContext.lookup(name.substring(prefixString.length()+1));
    }

    return getDelegate().lookup(name);
  }
}
