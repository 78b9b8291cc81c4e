/*
 * Wraps a JNDI Context and delegates naming calls with the prefix prepended. The constructor makes
 * sure the prefix ends in "/". An empty name in list and listBindings means the prefix itself
 * without its slash. Environment changes are ignored, while getEnvironment reads the wrapped
 * context, and close does nothing. lookup keeps a one-entry cache of the last name and its
 * prefixed form, guarded by this object's monitor.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 *  A context that prefixes every name before delegating to the wrapped context.
 */
public class PrefixedContext2
    extends ContextBase2
    implements ContextResolver
{
  protected Context context;
  protected String prefix;

  /**
   * One-entry cache keyed by string identity; both fields change together inside the synchronized
   * block in lookup.
   */
  private String lastName, lastFullName;

  public String getPrefixWithoutSlash ()
  {
    // Relies on the trailing slash added by the constructor: prefix "env/" gives "env".
    return prefix.substring (0, prefix.length () - 1);
  }

  public String getNameInNamespace ()
  {
    return toString ();
  }

  public Object lookup (String name) throws NamingException
  {
    String actualName;

    // reuse the prefixed name if the same name instance is looked up again
    synchronized (this)
    {
      // The comparison is by reference, so an equal but distinct String recomputes the prefixed
      // name and replaces the cache entry.
      if (name == lastName)
      {
        actualName = lastFullName;
      }
      else
      {
        lastName = name;
        actualName = prefix.concat (name);
        lastFullName = actualName;
      }
    }

    // The delegated lookup runs outside the lock, so slow lookups do not block the cache.
    return context.lookup (actualName);
  }

  public void rebind (String name, Object value) throws NamingException
  {
    context.rebind (prefix.concat (name), value);
  }

  public void unbind (String name) throws NamingException
  {
    context.unbind (prefix.concat (name));
  }

  public void bind (String name, Object value) throws NamingException
  {
    context.bind (prefix.concat (name), value);
  }

  public Context getContext ()
  {
    return context;
  }

  public void rename (String oldName, String newName) throws NamingException
  {
    context.rename (prefix.concat (oldName), prefix.concat (newName));
  }

  public NamingEnumeration list (String name) throws NamingException
  {
    // An empty name lists the prefix itself: with prefix "a/b/", list("") lists "a/b" and
    // list("c") lists "a/b/c".
    if (name.equals (""))
    {
      return context.list (prefix.substring (0, prefix.length () - 1));
    }
    else
    {
      return context.list (prefix.concat (name));
    }
  }

  public NamingEnumeration listBindings (String name) throws NamingException
  {
    if (name.equals (""))
    {
      return context.listBindings (prefix.substring (0, prefix.length () - 1));
    }
    else
    {
      return context.listBindings (prefix.concat (name));
    }
  }

  /**
   * This and the next two methods hold the same monitor as lookup's cache block while delegating.
   */
  public synchronized void destroySubcontext (String name) throws NamingException
  {
    context.destroySubcontext (prefix.concat (name));
  }

  public synchronized Context createSubcontext (String name) throws NamingException
  {
    return context.createSubcontext (prefix.concat (name));
  }

  public synchronized Object lookupLink (String name) throws NamingException
  {
    return context.lookupLink (prefix.concat (name));
  }

  public Object addToEnvironment (String propName, Object propVal) throws NamingException
  {
    // Reports no previous value and changes no environment, neither here nor in the wrapped
    // context.
    return null;
  }

  public Object removeFromEnvironment (String propName) throws NamingException
  {
    return null;
  }

  public Hashtable getEnvironment () throws NamingException
  {
    return context.getEnvironment ();
  }

  public void close ()
  {
  }

  public String toString ()
  {
    // Wrapped context's string form, a slash, then the prefix without its trailing slash;
    // getNameInNamespace returns this too.
    return context + "/" + prefix.substring (0, prefix.length () - 1);
  }

  public Context resolveContext (String contextName) throws NamingException
  {
    // Returns null when the wrapped context cannot resolve names, rather than throwing.
    if (!(context instanceof ContextResolver))
    {
      return null;
    }
    else
    {
      return ((ContextResolver) context).resolveContext (prefix.concat (contextName));
    }
  }

  public PrefixedContext2 (Context context, String prefix)
  {
    this.context = context;

    // "a" becomes "a/", "a/" is kept, and an empty prefix becomes "/".
    if (!prefix.endsWith ("/"))
    {
      prefix = prefix.concat ("/");
    }

    this.prefix = prefix;
  }

}
