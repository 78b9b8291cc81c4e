/*
 * Presents a view of another JNDI context in which name-taking operations put a fixed path ending
 * in '/' in front of the name before passing it on. Lookups cache the last name and its prefixed
 * form under the instance lock. Environment changes are ignored and close does nothing, which
 * leaves the wrapped context open. lookupSubcontext reaches the wrapped context only when that
 * context is itself a SubcontextProvider.
 */
package com.dorbevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class PrefixedContext2 extends AbstractContext implements SubcontextProvider
{
  protected Context context;
  protected String prefix;

  private String lastName;
  private String lastFullName;

  public PrefixedContext2(Context context, String prefix)
  {
    this.context = context;
    // Normalises the prefix so it always ends in '/': "queues" becomes "queues/".
    // prefixWithoutSlash, list and toString strip exactly that one character.
    if (!prefix.endsWith("/"))
      prefix = prefix + "/";
    this.prefix = prefix;
  }

  public String prefixWithoutSlash()
  {
    return prefix.substring(0, prefix.length() -1);
  }

  public String getNameInNamespace() { return toString(); }

  public Object lookup(String name)
    throws NamingException
  {
    synchronized (this)
    {
      // This is an identity comparison, not equals: only the very same String instance hits the
      // cache, and an equal but distinct string recomputes the same result.
      if (name == lastName)
      {
        name = lastFullName;
      }
      else
      {
        lastName = name;
        lastFullName = prefix.concat(name);
        name = lastFullName;
      }
    }
    // The wrapped lookup runs outside the lock, so the other synchronized methods here are not
    // held up while it runs.
    return context.lookup(name);
  }

  public void rebind(String name, Object obj)
    throws NamingException
  {
    context.rebind(prefix.concat(name), obj);
  }

  public void unbind(String name)
    throws NamingException
  {
    context.unbind(prefix.concat(name));
  }

  public void bind(String name, Object obj)
    throws NamingException
  {
    context.bind(prefix.concat(name), obj);
  }

  public Context getContext()
  {
    return context;
  }

  public void rename(String from, String to)
    throws NamingException
  {
    context.rename(prefix.concat(from), prefix.concat(to));
  }

  public NamingEnumeration list(String name)
    throws NamingException
  {
    // An empty name lists the prefix entry itself, for example "queues" rather than "queues/".
    if (name.equals(""))
      return context.list(prefix.substring(0, prefix.length() - 1));
    else
      return context.list(prefix + name);
  }

  public NamingEnumeration listBindings(String name)
    throws NamingException
  {
    return context.listBindings(prefix.concat(name));
  }

  public synchronized void destroySubcontext(String name)
    throws NamingException
  {
    this.context.destroySubcontext(prefix.concat(name));
  }

  public synchronized Context createSubcontext(String name)
    throws NamingException
  {
    return context.createSubcontext(prefix.concat(name));
  }

  public synchronized Object lookupLink(String name)
    throws NamingException
  {
    return context.lookupLink(prefix.concat(name));
  }

  /**
   * Returns null and leaves the wrapped environment untouched; removeFromEnvironment below behaves
   * the same way.
   */
  public Object addToEnvironment(String propName, Object propVal)
    throws NamingException
  {
    return null;
  }

  public Object removeFromEnvironment(String propName)
    throws NamingException
  {
    return null;
  }

  public Hashtable getEnvironment()
    throws NamingException
  {
    return context.getEnvironment();
  }

  public void close()
  {
  }

  public String toString()
  {
    // Combines the wrapped context's string form with the prefix stripped of its slash;
    // getNameInNamespace returns this string too.
    return context + "/" + prefix.substring(0, prefix.length() - 1);
  }

  public Context lookupSubcontext(String name) throws NamingException
  {
    if (context instanceof SubcontextProvider)
      return ((SubcontextProvider)context).lookupSubcontext(prefix.concat(name));
    // Returns null when the wrapped context cannot supply subcontexts.
    return null;
  }
}
