/*
 * Collects resources of known DataSource and JMS interface types from a JNDI context and groups
 * their names by interface name. init takes two control keys out of the parameter map, builds an
 * InitialContext from the rest, and then either looks up each listed name or scans the context's
 * direct bindings. Both paths go through bindMatchingResources, which tests a class against each
 * interface and passes matches to bindResource. The query methods read the resulting type-to-names
 * map, and getResource looks names up in the context that init stored.
 */
package com.dorbevel.server.deployment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 *  A resource provider that looks for resources in a context.
 *
 */

public class ContextScanningResourceProvider implements ResourceProvider
{
  private              String                 name;

  /**
   * Maps an interface name to a list of ResourceInfo in insertion order; the constructor creates
   * it, so it is never null.
   */
  private              Map                    resourcesByType;

  private              Context                context;

  /**
   * Null means every recognized type is accepted; otherwise only the listed interface names are
   * recorded.
   */
  private              Set                    allowedTypes;

  public EnvironmentPropertyDescription[] getPropertyDescriptions()
  {
    return null;
  }

  public void init(Map initParameters)
       throws InstantiationException
  {
    // remove takes the two control keys out of the caller's map, which changes that map and leaves
    // only the JNDI environment for the InitialContext.
    String    names         = (String) initParameters.remove ("resource.names");
    String    types         = (String) initParameters.remove ("resource.types");

    Context   topLevel      = null;

    try
    {
      topLevel   = new InitialContext (new Hashtable (initParameters));
    }
    catch (NamingException e)
    {
      throw new InstantiationException ("Error creating naming context instance: " + e);
    }

    if (types != null)
    {
      // Built before any binding happens, because bindResource consults it. Entries are trimmed,
      // so "javax.sql.DataSource, javax.jms.Queue" yields two exact names.
      allowedTypes = new HashSet();
      StringTokenizer tokenizer = new StringTokenizer (types, ",");

      while (tokenizer.hasMoreTokens())
      {
        String type = tokenizer.nextToken();
        type = type.trim();
        allowedTypes.add (type);
      }
    }

    if (names != null) {
      // static mode: look up each of the given names

      this.context = topLevel;

      // Names are not trimmed, so spaces after a comma become part of the lookup name. A missing
      // name, a failing lookup or a null result aborts init.
      StringTokenizer tokenizer = new StringTokenizer (names, ",");

      while (tokenizer.hasMoreTokens())
      {
        String resourceName = tokenizer.nextToken();
        Object resource;

        try
        {
          resource    = topLevel.lookup (resourceName);
        }
        catch (NameNotFoundException ne)
        {
          throw new InstantiationException ("Resource '" + resourceName + "' as specified by resource.names not found");
        }
        catch (NamingException ne)
        {
          throw new InstantiationException ("Error looking up resource '" + resourceName + "': " + ne.getMessage());
        }

        if (resource == null)
        {
          throw new InstantiationException ("Resource '" + resourceName + "' as specified by resource.names is null");
        }

        // The runtime class of the looked-up object decides its types, and the name is recorded
        // with no prefix.
        bindMatchingResources (resource.getClass(), "", resourceName);
      }
    }
    else {
      // This is the scanning mode where we don't do a lookup ourselves but
      // check all objects
      setContext (topLevel);
    }
  }

  protected void setContext (Context topLevel) throws InstantiationException {
    // The context is stored before the traversal, so getResource uses it even if the traversal
    // fails part way.
    this.context = topLevel;
    try
    {
      bindContext (topLevel, "");
    }
    catch (NamingException ne)
    {
      throw new InstantiationException ("Error traversing naming context instance: " + ne);
    }
  }

  /**
   * Lists only the direct bindings of topLevel and does not descend into subcontexts itself;
   * prefix only shapes the recorded names.
   */
  protected void bindContext (Context topLevel, String prefix)
       throws NamingException
  {
    NamingEnumeration ne = topLevel.list (new CompositeName());

    while (ne.hasMore())
    {
      NameClassPair pair = (NameClassPair) ne.next();
      String name = pair.getName();
      String className = pair.getClassName();
      Class resourceType;

      try
      {
        // The bound class name is resolved with the thread context loader. If that class cannot be
        // found, the object is looked up and its runtime class is used, which costs one extra
        // lookup per such binding.
        resourceType = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
      }
      catch (ClassNotFoundException cne)
      {
        resourceType = topLevel.lookup (name).getClass();
      }

      bindMatchingResources (resourceType, prefix, name);
    }
  }

  /**
   * These fields hold the interface types themselves, loaded once on first use and then reused.
   */
  static Class dataSourceClass;

  static Class xaDataSourceClass;

  static Class connectionPoolDataSourceClass;

  static Class queueClass;

  static Class topicClass;

  static Class queueConnectionFactoryClass;

  static Class topicConnectionFactoryClass;

  static Class xaQueueConnectionFactoryClass;

  static Class xaTopicConnectionFactoryClass;

  /**
   * Loads an array type from its descriptor and returns its component class, so
   * "[Ljavax.sql.DataSource;" yields javax.sql.DataSource. A missing class becomes a
   * NoClassDefFoundError, so a missing SQL or JMS API fails the whole traversal.
   */
  static Class loadArrayComponentClass (String arrayClass, boolean preserveArrayType)
  {
    try
    {
      Class arrayType = Class.forName (arrayClass);

      if (!preserveArrayType)
      {
        return arrayType.getComponentType();
      }

      return arrayType;
    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError (cnfe.getMessage());
    }
  }

  /**
   * Each interface is cached in its static field on first use and tested independently, so one
   * resource can be recorded under several types. For example, a JMS XAQueueConnectionFactory,
   * which extends QueueConnectionFactory, is recorded under both.
   */
  protected void bindMatchingResources (Class resourceType, String prefix, String name)
  {
    // a DataSource

    Class interfaceType;

    if ((interfaceType = dataSourceClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.sql.DataSource;", false);
      dataSourceClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.sql.DataSource", prefix, name);
    }

    // a XADataSource

    if ((interfaceType = xaDataSourceClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.sql.XADataSource;", false);
      xaDataSourceClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.sql.XADataSource", prefix, name);
    }

    // a ConnectionPoolDataSource

    if ((interfaceType = connectionPoolDataSourceClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.sql.ConnectionPoolDataSource;", false);
      connectionPoolDataSourceClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.sql.ConnectionPoolDataSource", prefix, name);
    }

    // Queue

    if ((interfaceType = queueClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.jms.Queue;", false);
      queueClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.jms.Queue", prefix, name);
    }

    // Topic

    if ((interfaceType = topicClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.jms.Topic;", false);
      topicClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.jms.Topic", prefix, name);
    }

    // QueueConnectionFactory

    if ((interfaceType = queueConnectionFactoryClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.jms.QueueConnectionFactory;", false);
      queueConnectionFactoryClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.jms.QueueConnectionFactory", prefix, name);
    }

    // TopicConnectionFactory

    if ((interfaceType = topicConnectionFactoryClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.jms.TopicConnectionFactory;", false);
      topicConnectionFactoryClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.jms.TopicConnectionFactory", prefix, name);
    }

    // XAQueueConnectionFactory

    if ((interfaceType = xaQueueConnectionFactoryClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.jms.XAQueueConnectionFactory;", false);
      xaQueueConnectionFactoryClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.jms.XAQueueConnectionFactory", prefix, name);
    }

    // XATopicConnectionFactory

    if ((interfaceType = xaTopicConnectionFactoryClass) == null)
    {
      interfaceType = loadArrayComponentClass ("[Ljavax.jms.XATopicConnectionFactory;", false);
      xaTopicConnectionFactoryClass = interfaceType;
    }

    if (interfaceType.isAssignableFrom (resourceType))
    {
      bindResource ("javax.jms.XATopicConnectionFactory", prefix, name);
    }
  }

  protected void bindResource (String resourceTypeName, String prefix, String name)
  {
    if (allowedTypes != null)
    {
      if (!allowedTypes.contains (resourceTypeName))
      {
        return;
      }
    }

    List resources = (List) resourcesByType.get (resourceTypeName);

    if (resources == null)
    {
      resources = new ArrayList();
    }

    // A prefix of jdbc and a name of ds give jdbc/ds; an empty prefix keeps the bare name.
    resources.add (new ResourceInfo (prefix.length() == 0 ? name : prefix + '/' + name));

    // A list taken from the map is already stored. A new list reaches size 1 with its first
    // element and is put in exactly then, so the map never holds an empty list.
    if (resources.size() == 1)
    {
      resourcesByType.put (resourceTypeName, resources);
    }
  }

  public String getDisplayName()
  {
    return "Context resource provider for " + (context == null ? "<generic context>" : context.toString());
  }

  public String getDescription()
  {
    return "A resource provider that supplies the content of an arbitary context specified by the init parameters. For init parameter values see the JNDI API.";
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Set getHandledTypes()
  {
    // Live key set of the map, holding only types with at least one recorded resource.
    return resourcesByType.keySet();
  }

  public ResourceInfo getDefaultResource(String type)
  {
    List resources = (List) resourcesByType.get (type);

    if (resources != null)
    {
      // The first resource recorded for the type serves as the default.
      return (ResourceInfo) resources.get(0);
    }

    return null;
  }

  public Set    getResources(String type)
  {
    Collection resources = (Collection) resourcesByType.get (type);

    // Returns a copy, so callers cannot change the stored list; duplicates collapse according to
    // ResourceInfo equality.
    return resources == null ? new HashSet() : new HashSet (resources);
  }

  public Object getResource(String resourceName)
       throws InstantiationException
  {
    try
    {
      // Names resolve against the InitialContext stored by init, in both modes.
      return context.lookup (resourceName);
    }
    catch (NamingException ne)
    {
      throw new InstantiationException ("Error looking up resource '" + resourceName + "': " + ne.getMessage());
    }
  }

  private final void    initResourceMap()
  {
    resourcesByType = new HashMap();
  }

  public ContextScanningResourceProvider()
  {
    initResourceMap();
  }
}
