/*
 * In-memory naming context keyed by the first component of each Name. Lookups and binds on a
 * one-component name act directly on this context's synchronized map; longer names look up the
 * first component and hand the remaining suffix to the bound Context, raising
 * NameNotFoundException when it is absent and NotContextException when it is not a Context. Checks
 * treat a null value the same as no binding. Environment calls are accepted and ignored.
 */
package com.dorbevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

public class MapContext
  extends NamingContextBase
{
  /**
   * Maps a component string to a bound object or a nested Context; created as a synchronized map
   * in initBindings.
   */
  protected Map bindings;
  
  /**
   * Hook for subclasses; here it runs only after a one-component bind in this context, including
   * the bind done by rename.
   */
  public void onModified() {}
  
  public Object lookup(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      return this;
    }
    String component = name.get(0);
    Object result = this.bindings.get(component);
    if (result == null) {
      throw new NameNotFoundException(name.toString());
    }
    // For a name like a/b, a must be a Context and resolves b; a leaf bound under a stops with
    // NotContextException.
    if (name.size() > 1)
    {
      if ((result instanceof Context)) {
        return ((Context)result).lookup(name.getSuffix(1));
      }
      throw new NotContextException(component);
    }
    return result;
  }
  
  public void bind(Name name, Object value)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NameAlreadyBoundException(name.toString());
    }
    String component = name.get(0);
    Object result = this.bindings.get(component);
    if (name.size() > 1)
    {
      if ((result instanceof Context)) {
        ((Context)result).bind(name.getSuffix(1), value);
        // Returns early so onModified runs only in the context that actually holds the new
        // binding.
        return;
      } else if (result == null) {
        throw new NameNotFoundException(name.toString());
      } else {
        throw new NotContextException(component);
      }
    }
    else {
      // Locking on the synchronized map makes the existence check and the put one atomic step
      // against other calls on the map.
      synchronized (this.bindings) {
        if (this.bindings.get(component) != null) {
          throw new NameAlreadyBoundException(name.toString());
        }
        this.bindings.put(component, value);
      }
    }
    onModified();
  }
  
  public void rebind(Name name, Object value)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NameAlreadyBoundException(name.toString());
    }
    // A one-component name overwrites any existing value without a check.
    if (name.size() <= 1)
    {
      this.bindings.put(name.get(0), value);
    }
    else
    {
      Object result = this.bindings.get(name.get(0));
      
      if ((result instanceof Context)) {
        ((Context)result).rebind(name.getSuffix(1), value);
      } else if (result == null) {
        throw new NameNotFoundException(name.toString());
      } else {
        throw new NotContextException(name.get(0));
      }
    }
  }
  
  public void unbind(Name name)
    throws NamingException
  {
    if (name.size() <= 1)
    {
      // remove returning null means nothing was bound, which is reported as NameNotFoundException.
      if (this.bindings.remove(name.get(0)) == null) {
        throw new NameNotFoundException(name.toString());
      }
    }
    else
    {
      Object result = this.bindings.get(name.get(0));
      
      if ((result instanceof Context)) {
        ((Context)result).unbind(name.getSuffix(1));
      } else if (result == null) {
        throw new NameNotFoundException(name.toString());
      } else {
        throw new NotContextException(name.get(0));
      }
    }
  }
  
  public void rename(Name oldName, Name newName)
    throws NamingException
  {
    // bind runs before unbind, so if newName is already bound the exception leaves the old binding
    // in place.
    Object object = lookup(oldName);
    
    bind(newName, object);
    unbind(oldName);
  }
  
  public NamingEnumeration list(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      // The flag is false here for name and class pairs; listBindings passes true for full
      // bindings.
      return new BindingEnumeration3(this.bindings.entrySet(), this, false);
    }
    String component = name.get(0);
    Object result = this.bindings.get(component);
    if (result == null) {
      throw new NameNotFoundException(name.toString());
    }
    if ((result instanceof Context)) {
      // A one-component name passes an empty suffix, so the nested context lists its own entries.
      return ((Context)result).list(name.getSuffix(1));
    }
    throw new NotContextException(component);
  }
  
  public NamingEnumeration listBindings(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      return new BindingEnumeration3(this.bindings.entrySet(), this, true);
    }
    String component = name.get(0);
    Object result = this.bindings.get(component);
    if (result == null) {
      throw new NameNotFoundException(name.toString());
    }
    if ((result instanceof Context)) {
      return ((Context)result).listBindings(name.getSuffix(1));
    }
    throw new NotContextException(component);
  }
  
  public void destroySubcontext(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NamingException("Cannot destroy myself");
    }
    String component = name.get(0);
    Object result = this.bindings.get(component);
    if (result == null) {
      throw new NameNotFoundException(name.toString());
    }
    if ((result instanceof Context))
    {
      // Removing the binding drops the nested context from this map; it is not closed here.
      if (name.size() == 1) {
        this.bindings.remove(component);
      } else {
        ((Context)result).destroySubcontext(name.getSuffix(1));
      }
    }
    else {
      throw new NotContextException(component);
    }
  }
  
  public Context createSubcontext(Name name)
    throws NamingException
  {
    if (name.size() == 0) {
      throw new NamingException("Cannot create myself");
    }
    String component = name.get(0);
    Object prev = this.bindings.get(component);
    if (name.size() == 1)
    {
      if (prev != null) {
        throw new NameAlreadyBoundException(name.toString());
      }
      
      // New direct subcontexts are MapContext instances with their own map; deeper names delegate,
      // so their type depends on the bound context.
      Context result = new MapContext();
      
      this.bindings.put(component, result);
      return result;
    }
    if (prev == null) {
      // Only the missing component, not the full name, is reported.
      throw new NameNotFoundException(component);
    }
    if ((prev instanceof Context)) {
      return ((Context)prev).createSubcontext(name.getSuffix(1));
    }
    
    throw new NotContextException(component);
  }
  
  public Object lookupLink(Name name)
    throws NamingException
  {
    throw new OperationNotSupportedException();
  }
  
  public NameParser getNameParser(Name name)
    throws NamingException
  {
    // Names for this context are parsed as composite names.
    return CompositeNameParser.getInstance();
  }
  
  public Object addToEnvironment(String propName, Object propValue)
  {
    return null;
  }
  
  public Object removeFromEnvironment(String propName)
  {
    return null;
  }
  
  public Hashtable getEnvironment()
  {
    // Returns a fresh empty table on each call; nothing passed to addToEnvironment is kept.
    return new Hashtable();
  }
  
  public void close() {}
  
  public String toString()
  {
    return "[MapContext: " + this.bindings + ']';
  }
  
  public void clearBindings()
  {
    this.bindings.clear();
  }
  
  private final void initBindings()
  {
    // Each get and put is synchronized, but the check followed by put in createSubcontext
    // is two separate calls.
    this.bindings = Collections.synchronizedMap(new HashMap());
  }
  
  public MapContext()
  {
    initBindings();
  }
}
