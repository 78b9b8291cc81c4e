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
    String str = (String)this.names.nextElement();
    Object localObject = BindingContext.getBindings(this.source).get(str);

    return new Binding(str, localObject);
  }

  public Object next()
    throws NamingException
  {
    return nextElement();
  }

  public void close()
  {
  }

  BindingEnumeration(BindingContext paramBindingContext, Enumeration paramEnumeration)
  {
    this.source = paramBindingContext;
    this.names = paramEnumeration;
  }
}
