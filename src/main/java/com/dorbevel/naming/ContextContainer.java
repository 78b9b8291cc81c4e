/*
 * Wraps a JNDI Context and splits its direct children into two cached name lists: subcontexts,
 * whose bound class can be assigned to javax.naming.Context, and values, which hold every other
 * child. Both getters fill both lists through one listing pass the first time either list is null.
 * Every mutating method first calls the wrapped context and then nulls both lists and fires a
 * "nodes" property change, so listeners re-read and the next getter call lists the context again.
 */
package com.dorbevel.naming;

import com.dorbevel.util.AbstractDescribable;

import java.util.ArrayList;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class ContextContainer extends AbstractDescribable
{
  /**
   * Must be non-null by the time a getter runs, because loadChildren throws NullPointerException
   * before listing when it is null.
   */
  private Context context;

  public Object lookupBinding(String name) throws NamingException
  {
    return context.lookup(name);
  }

  public void bindObject(String name, Object object) throws NamingException
  {
    context.bind(name, object);
    clearCache();
  }

  public void renameBinding(String from, String to) throws NamingException
  {
    context.rename(from, to);
    // Both lists are dropped so the next getter call re-lists the context; listeners get the old
    // and new names.
    subContexts = null;
    values = null;
    firePropertyChange("nodes", from, to);
  }

  public void rebindObject(String name, Object object) throws NamingException
  {
    context.rebind(name, object);
    subContexts = null;
    values = null;
    firePropertyChange("nodes", name, name);
  }

  public void unbindObject(String name) throws NamingException
  {
    context.unbind(name);
    clearCache();
  }

  /**
   * Both lists hold child names as strings and are always rebuilt together; null means not yet
   * loaded or invalidated.
   */
  private List subContexts;
  private List values;

  public List getSubContexts()
  {
    if (subContexts == null)
    {
      loadChildren();
    }

    return subContexts;
  }

  protected void loadChildren()
  {
    if (context == null)
    {
      throw new NullPointerException("Context was null");
    }

    // The lists are replaced before listing starts. A failure partway through therefore leaves
    // them holding whatever was collected so far, and the getters return those partial lists.
    subContexts = new ArrayList();
    values = new ArrayList();

    try
    {
      // An empty CompositeName lists the bindings directly inside the wrapped context.
      NamingEnumeration enumeration = context.list(new CompositeName());

      if (enumeration == null)
      {
        throw new NullPointerException("List of " + context.getClass().getName() + " context returned null");
      }

      while (enumeration.hasMore())
      {
        NameClassPair pair = (NameClassPair)enumeration.nextElement();

        if (pair == null)
        {
          throw new NullPointerException("Pair returned from enumeration of type " + enumeration.getClass().getName() + " returned null");
        }

        try
        {
          if (pair.getClassName() == null)
          {
            throw new NullPointerException("pair classname was null");
          }

          if (pair.getName() == null)
          {
            throw new NullPointerException("pair name was null");
          }

          // The Context class is resolved once and cached in contextClass. The pair's class name
          // is then loaded, and a class that is Context or implements it sends the name to
          // subContexts.
          if ((contextClass != null ? contextClass : (contextClass = ContextContainer.resolveClass("[Ljavax.naming.Context;", false))).isAssignableFrom(Class.forName(pair.getClassName())))
          {
            subContexts.add(pair.getName());
          }
          else
          {
            values.add(pair.getName());
          }
        }
        catch (ClassNotFoundException e)
        {
          // A child whose class cannot be loaded here is still listed, as a value.
          values.add(pair.getName());
        }
      }
    }
    catch (NamingException e)
    {
      e.printStackTrace();
    }
    catch (Throwable e)
    {
      // The null checks above throw inside this try block, so they end up here as well: they stop
      // the listing early and are printed, not propagated.
      e.printStackTrace();
    }
  }

  public List getValues()
  {
    if (values == null)
    {
      loadChildren();
    }

    return values;
  }

  public Context getContext()
  {
    return context;
  }

  public void clearCache()
  {
    subContexts = null;
    values = null;
    firePropertyChange("nodes", null, null);
  }

  public void createChildContext(String name) throws NamingException
  {
    context.createSubcontext(name);
    clearCache();
  }

  // Loads the named class; when value is false, the component type of the array class is returned.
  static Class resolveClass(String className, boolean value)
  {
    try
    {
      Class resolving = Class.forName(className);
      if (!value)
        resolving = resolving.getComponentType();
      return resolving;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Cached javax.naming.Context class.
  static Class contextClass;

  public ContextContainer(Context context) throws NamingException
  {
    // Uses the context's full name in its namespace as the display name.
    this(context, context.getNameInNamespace());
  }

  public ContextContainer(Context context, String name)
  {
    this.context = context;
    this.setName(name);
  }
}
