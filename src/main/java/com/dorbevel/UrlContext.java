/*
 * Resolves names against a base URL as a read-only JNDI context: a lookup joins the name to the
 * URL and wraps the result in a new UrlContext. Every write, subcontext and listing call ends in
 * OperationNotSupportedException. rebind, unbind, rename and destroySubcontext all go through
 * bind, so the refusal comes from one place. The environment is always empty and changes to it are
 * ignored.
 */
package com.dorbevel;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * A read-only naming context over a URL: a name is resolved against the URL. Looking one up gives
 * the context of the URL it names; UrlContext2 gives its bytes instead.
 */
public class UrlContext extends ContextBase2
{
  protected URL url;

  public UrlContext(URL url)
  {
    this.url = url;
  }

  public URL getUrl()
  {
    return url;
  }

  public Object lookup(String name) throws NamingException
  {
    // An empty name stands for this context itself.
    if (name.length() == 0)
      return this;
    try
    {
      // A slash is appended so that the name resolves as a directory. A base ending /a/ with name
      // b gives /a/b/, and a later lookup of c then gives /a/b/c/. Without the slash, c would
      // replace b.
      return new UrlContext(new URL(url, name.endsWith("/") ? name : name + '/'));
    }
    catch (MalformedURLException e)
    {
      // A name the URL constructor rejects, such as one with an unknown protocol, becomes an
      // InvalidNameException.
      throw new InvalidNameException(name);
    }
  }

  public Object lookupLink(String name) throws NamingException
  {
    return lookup(name);
  }

  public void bind(String name, Object obj) throws NamingException
  {
    throw new OperationNotSupportedException("A URL context is read-only");
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    bind(name, obj);
  }

  public void unbind(String name) throws NamingException
  {
    bind(name, null);
  }

  public void rename(String oldName, String newName) throws NamingException
  {
    bind(newName, null);
  }

  public Context createSubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException("A URL context is read-only");
  }

  public void destroySubcontext(String name) throws NamingException
  {
    bind(name, null);
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    throw new OperationNotSupportedException("A URL context cannot be listed");
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    return list(name);
  }

  public Object addToEnvironment(String propName, Object propVal)
  {
    return null;
  }

  public Object removeFromEnvironment(String propName)
  {
    return null;
  }

  public Hashtable getEnvironment()
  {
    // A new empty table on each call, so what a caller puts in it is not kept.
    return new Hashtable();
  }

  public void close()
  {
  }

  public String toString()
  {
    return url.toString();
  }
}
