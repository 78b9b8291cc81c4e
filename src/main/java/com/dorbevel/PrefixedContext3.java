/*
 * Context that sends names under one prefix to a second context and everything else to the
 * delegate. Only lookup and close are overridden; every other operation, including binding, goes
 * to the delegate alone.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class PrefixedContext3
  extends DelegatingContext
{
  protected Context context;
  protected Name prefix;
  protected String prefixString;

  /** @inheritDoc */
  public Object lookup( Name name )
    throws NamingException
  {
    // Name form: with prefix [a, b], a lookup of [a, b, c] asks context for [c], [a, b] returns
    // context itself, and [a, x] goes to the delegate.
    if ((name.size() < prefix.size()) ||
      !(name.getPrefix(prefix.size()).equals(prefix)))
    {
      return getDelegate().lookup(name);
    }

    if (name.size() == prefix.size())
    {
      return context;
    }

    return context.lookup(name.getSuffix(prefix.size()));
  }

  /** @inheritDoc */
  public Object lookup( String s )
    throws NamingException
  {
    if (!s.startsWith(prefixString))
    {
      return getDelegate().lookup(s);
    }

    if (s.length() == prefixString.length())
    {
      return context;
    }

    // Requires a slash right after the prefix. With prefix env, a lookup of envx goes to the
    // delegate, while env/x asks context for x.
    if (s.charAt(prefixString.length()) != '/')
    {
      return getDelegate().lookup(s);
    }

    return context.lookup(s.substring(prefixString.length() + 1));
  }

  /** @inheritDoc */
  public void close()
    throws NamingException
  {
    // If closing the delegate throws, context is not closed.
    getDelegate().close();
    context.close();
  }

  public PrefixedContext3
    ( Context delegate, Context context, Name prefix )
  {
    super(delegate);

    this.context = context;
    this.prefix = prefix;
    this.prefixString = prefix.toString();
  }
}
