package com.dorbevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Bindings live in one flat map keyed by slash-separated paths such as "a/b/c". A subcontext such
 * as "a" need not have an entry of its own; it exists while some key starts with "a/". The map is
 * created lazily by loadBindings when it is null.
 */
public class ContextBase extends ContextBase2
{
  /*
   * Instance variables
   */
  /**
   * The name
   */
  protected String      nameInNamespace;

  /**
   * The local bindings
   */
  protected Map         bindings;

  /**
   * Whether this context is immutable
   */
  protected boolean     readOnly;

  /**
   * The last name.
   */
  private transient String lastName;

  /**
   * The last result.
   */
  private transient Object lastValue;

  /**
   * Clear the cache.
   */
  protected void clearCache()
  {
    // Called after every local bind or unbind, so lookup never returns a value cached before the
    // change.
    lastName = null;
    lastValue = null;
  }

  /*
   * Naming interface
   */
  /**
   * Looks up a name.
   * <p>
   * 
   * @param name
   *          the name to lookup
   * @return the object or a subcontext
   * @exception NamingException
   *              failed during lookup
   */
  public Object lookup(String name) throws NamingException
  {
    /* special case for the empty string */
    if (name.length() == 0)
      return this;

    Object result;

    // The one-entry cache is compared by reference, so only the very same String object hits; an
    // equal but distinct string takes the normal path. Only non-null results are cached.
    synchronized (this)
    {
      /* repeat the lookup if name is our last lookup */
      if (name == lastName) // fast approximation of name.equals(lastName)
        return lastValue;

      /* load the bindings */
      try
      {
        if (bindings == null)
          loadBindings();
      } catch (IOException e)
      {
        // Only the message is carried over; the IOException is not attached as the cause.
        throw new NamingException("IO error: " + e.getMessage());
      }

      /* get the binding */
      result = getBinding(name);

      /* cache result */
      if (result != null)
      {
        lastName = name;
        lastValue = result;
      }
    }

    /* check if we have a subcontext */
    if (result == null)
    {
      String key;

      // No binding under the exact name. If any key lies below name + '/', a subcontext is
      // returned: with key "a/b", lookup("a") yields a subcontext for "a/". The trailing slash
      // keeps "ab/x" from matching "a".
      synchronized (this)
      {
        key = name + '/';

        for (Iterator i = bindings.keySet().iterator(); i.hasNext();)
        {
          if (i.next().toString().startsWith(key))
            return newSubcontext(key);
        }
      }

      /* we don't have it. */
      throw new NameNotFoundException(name);
    }

    /* return the result */
    return result;
  }

  /**
   * Binds the specified object to the specified name
   * <p>
   * 
   * @param name
   *          the name
   * @param obj
   *          the object
   * @exception NamingException
   *              failed to bind
   */
  public void bind(String name, Object obj) throws NamingException
  {
    // checkBound is true, so an existing non-null binding makes bind fail; commit runs only after
    // the local change succeeded.
    bindObject(name, obj, true);

    /* this method needs to commit */
    commit();
  }

  /**
   * Binds the object.
   * <p>
   * 
   * @param name
   *          the name
   * @param obj
   *          the object
   * @param checkBound
   *          check if the object was already bound.
   * @exception NamingException
   *              binding failed
   */
  protected void bindObject(String name, Object obj, boolean checkBound)
      throws NamingException
  {
    /* already bound? if so, fail */
    synchronized (this)
    {
      try
      {
        if (bindings == null)
          loadBindings();
      } catch (IOException e)
      {
        throw new NamingException("IO error: " + e.getMessage());
      }

      // A binding whose value is null counts as unbound here. The check and the store below
      // happen under one lock.
      if (checkBound && bindings.get(name) != null)
        throw new NameAlreadyBoundException(name.toString());

      /* prepare it */
      checkBindable(obj);

      /* store it locally */
      putBinding(name, obj);

      /* reset cache */
      clearCache();
    }
  }

  /**
   * Rebind the object.
   * <p>
   * 
   * @param name
   *          the name to bind at
   * @param obj
   *          the object to bind.
   */
  public void rebind(String name, Object obj) throws NamingException
  {
    // The empty name denotes this context itself (lookup returns this), so it cannot be rebound.
    if (name.length() == 0)
      throw new NameAlreadyBoundException(toString());

    /* load the bindings */
    synchronized (this)
    {
      // Holding this lock across bindObject is allowed because Java monitors are reentrant;
      // checkBound is false, so an existing binding is replaced.
      if (bindings == null)
        try
        {
          loadBindings();
        } catch (IOException e)
        {
          throw new NamingException("IO Error: " + e.getMessage());
        }

      /* perform the bind */
      bindObject(name, obj, false);
    }

    /* this method needs to commit */
    commit();
  }

  /**
   * Unbind an object.
   * <p>
   * 
   * @param name
   *          the name of the object to unbind.
   * @exception NamingException
   *              failed to unbind
   */
  public void unbind(String name) throws NamingException
  {

    /* unbind the binding */
    synchronized (this)
    {
      /* load the bindings */
      try
      {
        if (bindings == null)
          loadBindings();
      } catch (IOException e)
      {
        throw new NamingException("IO error: " + e.getMessage());
      }

      /* remove it */
      if (removeBinding(name) == null)
      {
        // A name with no binding of its own fails here, including a subcontext name that exists
        // only as a key prefix.
        throw new NameNotFoundException(name);
      }

      /* reset the cache */
      clearCache();
    }
  }

  /**
   * Rename an object
   * <p>
   * 
   * @param oldName
   *          old name
   * @param newName
   *          the new name.
   * @exception NamingException
   *              rename failed
   */
  public void rename(String oldName, String newName) throws NamingException
  {
    /* get the object */
    Object obj = lookup(oldName);

    /* add it under the new name */
    bindObject(newName, obj, true);

    /* remove the old name */
    unbind(oldName);
  }

  /**
   * Adds to the environment.
   * <p>
   * 
   * @return null
   */
  public Object addToEnvironment(String propName, Object propVal)
  {
    return null;
  }

  /**
   * Removes property from environment.
   * <p>
   * 
   * @return null
   */
  public Object removeFromEnvironment(String propName)
  {
    return null;
  }

  /**
   * Gets the environment.
   * <p>
   * 
   * @return an empty environment
   */
  public Hashtable getEnvironment()
  {
    return new Hashtable();
  }

  /**
   * Close context.
   */
  public void close()
  {
  }

  /**
   * Creates a subcontext at 'name'.
   * <p>
   * 
   * @param name
   *          the name of the context to create
   * @exception NamingException
   *              this context is read-only
   */
  public Context createSubcontext(String name) throws NamingException
  {
    // Only explicit creation is refused in a read-only context; lookup and listBindings use
    // newSubcontext for nested keys.
    if (readOnly)
      throw new NamingException("This context is read-only");

    return newSubcontext(name);
  }

  /**
   * Creates the context object for a subcontext.
   */
  protected Context newSubcontext(String name)
  {
    // The subcontext type depends on whether this context implements both SizeProvider and
    // LongStore; either one is given this context and the name.
    if (this instanceof SizeProvider && this instanceof LongStore)
      return new PrefixedContext(this, name);
    else
      return new PrefixedContext2(this, name);
  }

  /**
   * Destroy the subcontext.
   * <p>
   * 
   * @param name
   *          the name of the sub-context.
   */
  public void destroySubcontext(String name)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Lists the contents of a context.
   * <p>
   * 
   * @return an NamingEnumeration of all children.
   * @exception NamingException
   *              the list operation failed
   */
  public NamingEnumeration list(String name) throws NamingException
  {
    /* relative or absolute */
    if (name.length() > 0)
      name = name + '/';

    // With keys "a/x" and "a/b/y", list("a") uses prefix "a/" and yields "x" mapped to its value's
    // class name and "b" mapped to "javax.naming.Context". Several keys under "a/b/" collapse into
    // one entry. An empty name lists the top level.
    synchronized (this)
    {
      /* load the bindings */
      try
      {
        if (bindings == null)
          loadBindings();
      } catch (IOException e)
      {
        throw new NamingException("IO error: " + e.getMessage());
      }

      // Results go into a fresh map, so the returned enumeration does not walk the live bindings.
      Map result = new HashMap();

      for (Iterator ii = bindingNames().iterator(); ii.hasNext();)
      {
        String key = (String) ii.next();

        /* get the binding */
        if (key.startsWith(name))
        {
          key = key.substring(name.length());

          /* determine if the key is a context or an object */
          int i = key.indexOf('/');

          if (i < 0)
            result.put(key, getBinding(name + key).getClass().getName());
          else
            result.put(key.substring(0, i), "javax.naming.Context");
        }
      }

      /* create an enumeration of the result */
      NamingEnumeration ne = new MapEntryEnumeration(result, false);
      return ne;
    }

  }

  /**
   * List the bindings.
   * <p>
   * 
   * @param name
   *          the context
   * @return the enumeration.
   * @exception NamingException
   *              the list operation failed
   */
  public NamingEnumeration listBindings(String name) throws NamingException
  {
    /* relative or absolute */
    if (name.length() > 0)
      name = name + '/';

    // Same walk as list, but values are the bound objects, and nested prefixes become subcontexts
    // on the full path, e.g. "a/b" when listing "a".
    synchronized (this)
    {
      /* load the bindings */
      try
      {
        if (bindings == null)
          loadBindings();
      } catch (IOException e)
      {
        throw new NamingException("IO error: " + e.getMessage());
      }

      Map result = new HashMap();

      for (Iterator ii = bindingNames().iterator(); ii.hasNext();)
      {
        String key = (String) ii.next();

        /* the binding */

        if (key.startsWith(name))
        {
          key = key.substring(name.length());

          /* check if this is an object or a context */
          int i = key.indexOf('/');

          /* if it is an object just return the object */
          if (i < 0)
            result.put(key, getBinding(name + key));
          else
          {
            /* it is a context */
            String prefix = key.substring(0, i);

            /* create the subcontext */
            Context subContext = newSubcontext(name + prefix);

            /* add it */
            result.put(prefix, subContext);
          }
        }
      }

      /* create an enumeration of the result */
      NamingEnumeration ne = new MapEntryEnumeration(result, true);

      return ne;
    }
  }

  /**
   * Unsupported. has no name space links
   * <p>
   * 
   * @param name
   */

  public Object lookupLink(String name)
  {
    throw new UnsupportedOperationException();
  }

  /*
   * Storage hooks
   */
  /**
   * Load the bindings.
   * <p>
   * 
   * @exception IOException
   */
  public void loadBindings() throws NamingException, IOException
  {
    // Default storage is a new empty map. It is called under the context lock whenever bindings is
    // null.
    bindings = new HashMap();
  }

  /**
   * Checks if the object may be bound here.
   * <p>
   * 
   * @param obj
   */
  protected void checkBindable(Object obj)
  {
  }

  public String getNameInNamespace()
  {
    // A null name is reported as the empty string.
    return nameInNamespace == null ? "" : nameInNamespace;
  }

  /**
   * Does nothing here; bind and rebind call it after each successful local change.
   */
  public void commit() throws NamingException
  {
  }

  protected Object getBinding(String name)
  {
    return bindings.get(name);
  }

  protected void putBinding(String name, Object o)
  {
    bindings.put(name, o);
  }

  protected Object removeBinding(String name)
  {
    return bindings.remove(name);
  }

  protected Set bindingNames()
  {
    return bindings.keySet();
  }

  public ContextBase()
  {
  }

  /**
   * A null map is loaded lazily on first access.
   */
  public ContextBase(Map bindings)
  {
    this.bindings = bindings;
  }

  public ContextBase(String nameInNamespace, Map bindings, boolean readOnly)
  {
    this.bindings = bindings;
    this.nameInNamespace = nameInNamespace;
    this.readOnly = readOnly;
  }
}
