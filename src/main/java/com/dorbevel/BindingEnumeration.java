/*
 * Enumerates a BindingContext's names as javax.naming Binding objects, looking up each name's
 * object in the context's bindings at the moment it is returned. The NamingEnumeration methods
 * delegate to the Enumeration ones, and close does nothing.
 */
package com.dorbevel;

import java.util.Enumeration;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class BindingEnumeration
  implements NamingEnumeration
{
  Enumeration names;
  final BindingContext source;

  public boolean hasMoreElements()
  {
    return this.names.hasMoreElements();
  }

  public boolean hasMore()
    throws NamingException
  {
    return hasMoreElements();
  }

  public Object nextElement()
  {
    String name = (String)this.names.nextElement();
    Object object = BindingContext.getBindings(this.source).get(name);

    return new Binding(name, object);
  }

  public Object next()
    throws NamingException
  {
    return nextElement();
  }

  public void close()
  {
  }

  BindingEnumeration(BindingContext source, Enumeration names)
  {
    this.source = source;
    this.names = names;
  }
}
