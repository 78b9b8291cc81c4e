/*
 * Wraps a JNDI Context behind the ContextRemote interface. Listings are copied into HashMaps keyed
 * by name, and a looked-up Context or a newly created subcontext comes back wrapped in a new
 * RemoteNamingContext rather than as a raw Context. Binding, renaming and removal pass straight to
 * the wrapped context.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextRemote;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 *
 * This class provides an internal implementation of a remote naming context.
 *
 */
public class RemoteNamingContext
  implements ContextRemote
{
  private Context context;

  public Map list(String id)
    throws NamingException
  {
    NamingEnumeration enumeration=context.list(id);
    Map map=new HashMap();
    while(enumeration.hasMore())
    {
      NameClassPair nc=(NameClassPair)enumeration.next();
      // Values are class names; a name listed twice keeps only its last class name.
      map.put(nc.getName(), nc.getClassName());
    }
    return map;
  }

  public Map listBindings(String id)
    throws NamingException
  {
    NamingEnumeration enumeration=context.listBindings(id);
    Map map=new HashMap();
    while(enumeration.hasMore())
    {
      Binding nc=(Binding)enumeration.next();
      // Each value is a two-element array: the class name, then the bound object.
      map.put(nc.getName(), new Object[] {nc.getClassName(), nc.getObject()});
    }
    return map;
  }

  public Object lookup(String id)
    throws NamingException
  {
    Object object=context.lookup(id);
    // Subcontexts are wrapped so further calls on them also go through this class.
    if(object instanceof Context)
    {
      return new RemoteNamingContext((Context) object);
    }
    return object;
  }

  public void bind(String name,Object object)
    throws NamingException
  {
    context.bind(name,object);
  }

  public void rebind(String name,Object object)
    throws NamingException
  {
    context.rebind(name, object);
  }

  public void unbind(String name)
    throws NamingException
  {
    context.unbind(name);
  }

  public void rename(String oldName,String newName)
    throws NamingException
  {
    context.rename(oldName, newName);
  }

  public ContextRemote createSubcontext(String name)
    throws NamingException
  {
    return new RemoteNamingContext(context.createSubcontext(name));
  }

  public void destroySubcontext(String name)
    throws NamingException
  {
    context.destroySubcontext(name);
  }

  public void storeToParent()
    throws NamingException
  {
    try
    {
      // An IOException becomes a NamingException carrying only its message text.
      ContextUtils.flushContext(context);
    }
    catch(IOException e)
    {
      throw new NamingException("IO Error: "+e.getMessage());
    }
  }

  public RemoteNamingContext(Context context)
  {
    this.context=context;
  }
}
