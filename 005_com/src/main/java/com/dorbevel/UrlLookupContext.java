package com.dorbevel;

import java.io.IOException;
import java.net.URL;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Context that resolves names as URLs relative to its base URL.
 */
public class UrlLookupContext extends UrlContext
{
  public UrlLookupContext(URL url)
  {
    super(url);
  }

  public Object lookup(String name)
  throws NamingException
  {
    try
    {
      // The name resolves against the base URL, so an absolute URL replaces the base.
      URL object = new URL(url,name);

      return StreamUtils.openStream(object);
    }
    catch (IOException ioe)
    {
      // Any IO failure is reported as not found, without the cause.
      throw new NameNotFoundException(name);
    }
  }
}
