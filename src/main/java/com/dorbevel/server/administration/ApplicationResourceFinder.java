/*
 * Maps a resource reference name and a required type name to a JNDI location, or lists every
 * candidate location for a type, for the application container given at construction. Both lookups
 * first climb from that container through its parents. At each level they check the resource
 * providers and then the container's resource cache. They then fall back to per-type defaults
 * taken from data source configs, the server's JMS server, mail sessions or connection managers.
 * Type names are resolved through the application class loader, while fixed interface classes are
 * cached in static fields on first use by loadArrayClass. EJB lookups wrap their arguments in an
 * EJBReference and hand it to the container's loader.
 */
package com.dorbevel.server.administration;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.DeferredHomeBinding;
import com.dorbevel.JmsServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.deployment.MailSessionInfo;
import com.dorbevel.server.deployment.ResourceInfo;
import com.dorbevel.server.deployment.ResourceProvider;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.mail.Session;
import javax.naming.NamingException;

/**
 * tries to resolve the appropriate resource
 */
public class ApplicationResourceFinder implements ResourceFinder {

  /**
   * The container that every lookup starts from; both getLocation and getLocations walk its parent
   * chain, and the fallbacks use its class loader, naming context and server.
   */
  ApplicationContainer applicationAdmin;

  /**
   * Returns the first location that fits, trying in order: a provider default, a matching cache
   * entry, resname itself when it is bound to an object of the type, and then a default chosen by
   * type. Every route that fails ends in InstantiationException, and transactionType only affects
   * the two plain JMS connection factory branches.
   */
  public String getLocation(String resname, String type, byte transactionType) throws InstantiationException {
    // find the location

    // first of all, check whether there are any default resources

    Class expectedClass = null;
    // The nearest container wins: each level is fully checked, providers and then cache, before
    // its parent, so a child's default hides any parent's.
    for (ApplicationContainer app = applicationAdmin;
        app != null;
        app = app.getParent()) {
      if (app.resourceProviders != null) {
        for (int i = 0; i < app.resourceProviders.length; i++ ) {
          ResourceProvider rp = app.resourceProviders[i];
          Set tn = rp.getHandledTypes();
          // Only providers that declare the type are asked; one that handles it but has no default
          // is skipped rather than ending the search.
          if (tn.contains(type)) {
            ResourceInfo ri = rp.getDefaultResource(type);
            if (ri != null) {
              // Example: a provider named mq whose default resource is orders yields
              // java:comp/resource/mq/orders.
              return new StringBuffer("java:comp/resource/")
                  .append(rp.getName()).append('/').append(
                  ri.getName()).toString();
            }
          }
        }
      }

      if (app.resourceCache != null) {
        try {
          // The type is loaded lazily with the application class loader and reused for later
          // levels and for the naming check below; if it cannot be loaded it stays null, this
          // level's cache is skipped, and the next level tries again.
          if (expectedClass == null) {
            expectedClass = Class.forName(type, true,
                applicationAdmin.getApplicationClassLoader());
          }

          // Locks the container while iterating its cache, so code that changes the cache under
          // the same lock cannot interleave with this scan.
          synchronized (app) {
            for (Iterator it = app.resourceCache.entrySet().iterator();
                it.hasNext(); ) {
              Map.Entry en = (Map.Entry) it.next();

              // Returns the key of the first cached value that is an instance of the type; which
              // one comes first depends on the cache map's iteration order.
              if (expectedClass.isAssignableFrom(en.getValue().getClass())) {
                return (String) en.getKey();
              }
            }
          }
        } catch (ClassNotFoundException e) {
          ;
        }
      }
    }

    // first look for default direct bindings

    try {
      // A naming failure or an unloadable type falls through silently to the per-type defaults
      // below.
      Object resource = applicationAdmin.getNamingContext().lookup(resname);

      if (expectedClass == null) {
        expectedClass = Class.forName(type, true,
            applicationAdmin.getApplicationClassLoader());
      }
      if (expectedClass.isAssignableFrom(resource.getClass()))
        return resname;
    } catch (NamingException e) {
    } catch (ClassNotFoundException e) {
    }

    // then look for defaults

    // DataSource --> cmtDatasource, data-source ..

    ApplicationContainer aa = applicationAdmin;
    // The per-type fallbacks compare the exact class name; any name not listed reaches the
    // connection-manager branch at the end.
    if (type.equals("javax.sql.DataSource")) {
      // The container-managed data source config takes precedence over the plain one.
      if (applicationAdmin != null && applicationAdmin.getCmtDataSourceConfig() != null) {
        return applicationAdmin.getCmtDataSourceConfig().getLocation();
      } else if (applicationAdmin != null && applicationAdmin.getDataSource() != null) {
        return applicationAdmin.getDataSourceConfig().getLocation();
      } else {
        throw new InstantiationException("No location specified for resource-ref "+resname);
      }
    } else if (type.equals("javax.sql.XADataSource")) {
      // XA and pooled data sources have no default here, so reaching either branch always fails.
      throw new InstantiationException("No location specified for resource-ref "+resname);
    } else if (type.equals("javax.sql.ConnectionPoolDataSource")) {
      throw new InstantiationException("No location specified for resource-ref "+resname);
    } else if (type.equals("javax.jms.QueueConnectionFactory")) {
      String defaultJMS = null;
      if (applicationAdmin != null && applicationAdmin.getServer().getJmsServer() != null) {
        // Trace: transactionType 0 asks for the (false, true) factory and falls back to (false,
        // false); 2 asks only for (false, true); any other value, such as 1, asks only for (false,
        // false).
        if (transactionType == 0 || transactionType == 2) {
          defaultJMS = applicationAdmin.getServer().getJmsServer().getQueueConnectionFactoryName(false, true);
        }
        if (transactionType != 2 && defaultJMS == null) {
          defaultJMS = applicationAdmin.getServer().getJmsServer().getQueueConnectionFactoryName(false, false);
        }
        if (defaultJMS == null) {
          // The transaction setting is added to the message only when transactionType is not 0.
          throw new InstantiationException("No javax.jms.QueueConnectionFactory resource found"+(transactionType==0?"":
           " matching the container-managed-transactions setting '"+ResourceReference.toTransactionString(transactionType)+"')")+" for reference '"+resname+'\'');
        }
        return defaultJMS;
      } else {
        throw new InstantiationException("Unable to link resource "+resname+", no JMS server running");
      }
    } else if (type.equals("javax.jms.TopicConnectionFactory")) {
      // Same selection as the queue branch, using topic factory names.
      if (applicationAdmin != null && applicationAdmin.getServer().getJmsServer() != null) {
        String defaultJMS = null;
        if (transactionType == 0 || transactionType == 2) {
          defaultJMS = applicationAdmin.getServer().getJmsServer().getTopicConnectionFactoryName(false, true);
        }
        if (transactionType != 2 && defaultJMS == null) {
          defaultJMS = applicationAdmin.getServer().getJmsServer().getTopicConnectionFactoryName(false, false);
        }
        if (defaultJMS == null) {
          throw new InstantiationException("No javax.jms.TopicConnectionFactory resource found"+(transactionType==0?"":
           " matching the container-managed-transactions setting '"+ResourceReference.toTransactionString(transactionType)+"')")+" for reference '"+resname+'\'');
        }
        return defaultJMS;
      } else {
        throw new InstantiationException("Unable to link resource "+resname+", no JMS server running");
      }
    } else if (type.equals("javax.jms.XAQueueConnectionFactory")) {
      // The XA variant is asked for with (true, false) whatever transactionType is, and the name
      // is returned as given.
      if (applicationAdmin != null && applicationAdmin.getServer().getJmsServer() != null) {
        return applicationAdmin.getServer().getJmsServer().getQueueConnectionFactoryName(true, false);
      } else {
        throw new InstantiationException("Unable to link resource "+resname+", no JMS server running");
      }
    } else if (type.equals("javax.jms.XATopicConnectionFactory")) {
      if (applicationAdmin != null && applicationAdmin.getServer().getJmsServer() != null) {
        return applicationAdmin.getServer().getJmsServer().getTopicConnectionFactoryName(true, false);
      } else {
        throw new InstantiationException("Unable to link resource "+resname+", no JMS server running");
      }
    } else if (type.equals("javax.jms.Queue")) {
      if (applicationAdmin != null && applicationAdmin.getServer().getJmsServer() != null) {
        // The JMS server is asked for a default queue location keyed by resname; null means none
        // is set and ends in an exception.
        String defaultQueue = applicationAdmin.getServer().getJmsServer().getDefaultQueueLocation(resname);
        if (defaultQueue != null) {
          return defaultQueue;
        } else {
          throw new InstantiationException("No location set for Queue resource "+resname);
        }
      } else {
        throw new InstantiationException("Unable to link resource "+resname+", no JMS server running");
      }
    } else if (type.equals("javax.jms.Topic")) {
      if (applicationAdmin != null && applicationAdmin.getServer().getJmsServer() != null) {
        String defaultTopic = applicationAdmin.getServer().getJmsServer().getDefaultTopicLocation(resname);
        if (defaultTopic != null) {
          return defaultTopic;
        } else {
          throw new InstantiationException("No location set for Topic resource "+resname);
        }
      } else {
        throw new InstantiationException("Unable to link resource "+resname+", no JMS server running");
      }
    } else if  (type.equals("javax.mail.Session")) {
      // Search order: the nearest archive whose getMailSession(false) is non-null, if its location
      // is set; then the first entry of the nearest non-empty mail session list; then the server
      // config, first getMailSession(true) and then its list; otherwise an exception.
      ApplicationContainer app = applicationAdmin;
      MailSessionInfo msi = null;

      while (msi == null && app != null) {
        msi = app.getArchive().getMailSession(false);
        app = app.getParent();
      }

      if (msi != null && msi.getLocation() != null) {
        return msi.getLocation();
      }

      app = applicationAdmin;
      while (app != null) {
        List msis = app.getArchive().getMailSessions();
        if (msis != null && !msis.isEmpty()) {
          // Returns the first listed session's location even when that location is null.
          return ((MailSessionInfo) msis.get(0)).getLocation();
        }
        app = app.getParent();
      }

      // search globally now
      if (msi == null) {
        // If an archive session was found but had no location, msi is still set, so this call is
        // skipped and the server's list is tried next.
        msi = applicationAdmin.getServer().getConfig().getMailSession(true);
      }

      if (msi != null && msi.getLocation() != null) {
        return msi.getLocation();
      }

      List msis = applicationAdmin.getServer().getConfig().getMailSessions();
      if (msis != null && !msis.isEmpty()) {
        return ((MailSessionInfo) msis.get(0)).getLocation();
      }

      throw new InstantiationException("No location set for javax.mail.Session resource "+resname);
    } else {
      // Any other type is loaded through the application class loader and matched against the
      // container's connection managers, and the first one's toString becomes the location; an
      // unloadable type is treated like one with no managers.
      Class resourceClass;
      List list;
      try {
        resourceClass = Class.forName(type, true,
            applicationAdmin.getApplicationClassLoader());
        list = applicationAdmin.getConnectionManagers(resourceClass);
      } catch (ClassNotFoundException e) {
        list = Collections.EMPTY_LIST;
      }
      if (list.isEmpty()) {
        throw new InstantiationException("Unknown resource type: "+type);
      } else {
        return list.get(0).toString();
      }
    }
  }

  /**
   * Builds a reference from the arguments and resolves it at once through the container's loader,
   * casting the result to EJBHome; a naming failure becomes an InstantiationException carrying
   * only the original message.
   */
  public javax.ejb.EJBHome getEJBHome(String refName, String home, String remote, String descriptor, String link, boolean isSession) throws InstantiationException {
    EJBReference resource = new EJBReference(refName, isSession);
    resource.setHome(home);
    resource.setRemote(remote);
    resource.setType(descriptor);
    resource.setLink(link);

    try {
      return (javax.ejb.EJBHome) applicationAdmin.getLoader().lookupReference(resource).resolve();
    } catch (NamingException e) {
      throw new InstantiationException(e.getMessage());
    }
  }

  /**
   * Builds the same reference as getEJBHome but returns the binding without calling resolve,
   * leaving resolution to the caller.
   */
  public com.dorbevel.DeferredHomeBinding getEJBReference(String refName, String home, String remote, String descriptor, String link, boolean isSession) throws InstantiationException {
    EJBReference resource = new EJBReference(refName, isSession);
    resource.setHome(home);
    resource.setRemote(remote);
    resource.setType(descriptor);
    resource.setLink(link);

    return applicationAdmin.getLoader().lookupReference(resource);
  }

  /**
   * Resolves each key as a reference name, with its value's string form as the type, using
   * transactionType 0; the first failure aborts without a partial map, and an empty input gives an
   * empty map.
   */
  public Map getLocations(Map resourceToType) throws InstantiationException {
    Iterator iter = resourceToType.entrySet().iterator();
    Map ret = new HashMap();

    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      ret.put(entry.getKey(), getLocation(entry.getKey().toString(), entry.getValue().toString(), (byte) 0));
    }
    return ret;
  }

  /**
   * Lazily filled interface classes used by getLocations, shared by all instances and loaded
   * through loadArrayClass on first use.
   */
  static Class dataSourceClass;
  static Class xaDataSourceClass;
  static Class connectionPoolDataSourceClass;
  static Class queueConnectionFactoryClass;
  static Class topicConnectionFactoryClass;
  static Class xaQueueConnectionFactoryClass;
  static Class xaTopicConnectionFactoryClass;
  static Class queueClass;
  static Class topicClass;

  /**
   * Collects every candidate location into a set, so a name found at several levels appears once.
   * Provider resources and matching cache keys are gathered for any type, but a type outside the
   * fixed list below still ends in InstantiationException, and what was gathered is discarded.
   */
  public Set getLocations(String type, byte transactionType) throws InstantiationException {
    final Set ret = new HashSet();

    // first look at the resource providers

    ApplicationContainer app = applicationAdmin;

    Class expectedClass = null;
    while (app != null) {
      if (app.resourceProviders != null) {
        for (int i = 0; i < app.resourceProviders.length; i++) {
          ResourceProvider rp = app.resourceProviders[i];
          Set names = rp.getHandledTypes();
          if (names.contains(type)) {
            Set rps = rp.getResources(type);
            if (rps != null) {
              Iterator it = rps.iterator();
              while (it.hasNext()) {
                ResourceInfo ri = (ResourceInfo) it.next();
                // Unlike getLocation, every resource of the type is added, not just the default,
                // in the same java:comp/resource/<provider>/<resource> form.
                ret.add(new StringBuffer("java:comp/resource/").append(rp.getName()).append('/').append(ri.getName()).toString());
              }
            }
          }
        }
      }

      // add other resources in the cache
      if (app.resourceCache != null) {
        try {
          // Loaded at most once per call; a ClassNotFoundException skips only this level's cache.
          if (expectedClass == null) {
            expectedClass = Class.forName(type, true,
                applicationAdmin.getApplicationClassLoader());
          }

          synchronized (app) {
            for (Iterator it = app.resourceCache.entrySet().iterator();
                it.hasNext(); ) {
              Map.Entry en = (Map.Entry) it.next();

              // Adds the key of every cached value whose class is assignable to the type.
              if (expectedClass.isAssignableFrom(en.getValue().getClass())) {
                ret.add(en.getKey());
              }
            }
          }
        } catch (ClassNotFoundException e) {
          ;
        }
      }

      // Moves to the parent; this climb always runs to the root, whatever was found.
      app = app.getParent();
    }

    // Data source configs are included when their class implements the requested interface. The
    // climb to parents stops at the first archive that is standalone.
    if (type.equals("javax.sql.DataSource")) {
      app = applicationAdmin;
      while (app != null) {
        List dataSources = app.getArchive().getEjbModules();
        Iterator iter = dataSources.iterator();

        while (iter.hasNext()) {
          DataSourceConfig dsconfig = (DataSourceConfig) iter.next();

          try {
          // Each config's class is loaded with the application class loader; one that cannot be
          // loaded is skipped without failing the call.
          Class cls = Class.forName(
              dsconfig.getClassName(),
              true,
              applicationAdmin.getApplicationClassLoader());

          // A config is kept when its class implements or extends the interface; a class
          // implementing javax.sql.DataSource is added, while one that implements only
          // XADataSource is not.
          if ((dataSourceClass != null ?
               dataSourceClass :
               (dataSourceClass = loadArrayClass("[Ljavax.sql.DataSource;", false))).
              isAssignableFrom(cls)
              ) {
            ret.add(dsconfig.getLocation());
          }

          } catch (ClassNotFoundException e) {
            // okay, ignore this datasource
          }
        }

        if (app.getArchive().isStandalone()) {
          break;
        }
        app = app.getParent();
      }
    } else if (type.equals("javax.sql.XADataSource")) {
      app = applicationAdmin;
      while (app != null) {
        List xaDataSources = app.getArchive().getEjbModules();
        Iterator iter = xaDataSources.iterator();

        while (iter.hasNext()) {
          DataSourceConfig dsconfig = (DataSourceConfig) iter.next();

          try {
          Class cls = Class.forName(
              dsconfig.getClassName(),
              true,
              applicationAdmin.getApplicationClassLoader());

          // Same test as the DataSource branch, against javax.sql.XADataSource.
          if ((xaDataSourceClass != null ?
               xaDataSourceClass :
               (xaDataSourceClass = loadArrayClass("[Ljavax.sql.XADataSource;", false))).
              isAssignableFrom(cls)
              ) {
            ret.add(dsconfig.getLocation());
          }
          } catch (ClassNotFoundException e) {
            // okay, ignore this datasource
          }
        }

        if (app.getArchive().isStandalone()) {
          break;
        }
        app = app.getParent();
      }
    } else if (type.equals("javax.sql.ConnectionPoolDataSource")) {
        // Pooled data sources come from the server config only, with no climb through containers.
        List dataSources = applicationAdmin.getServer().getConfig().getEjbRefs();
        Iterator iter = dataSources.iterator();

        while (iter.hasNext()) {
          DataSourceConfig dsconfig = (DataSourceConfig) iter.next();

          try {
          Class cls = Class.forName(
              dsconfig.getClassName(),
              true,
              applicationAdmin.getApplicationClassLoader());

          if ((connectionPoolDataSourceClass != null ?
               connectionPoolDataSourceClass :
               (connectionPoolDataSourceClass = loadArrayClass("[Ljavax.sql.ConnectionPoolDataSource;", false))).
              isAssignableFrom(cls)
              ) {
            ret.add(dsconfig.getLocation());
          }
          } catch (ClassNotFoundException e) {
            // okay, ignore this connection pool
          }
        }
    } else if (type.equals("javax.jms.QueueConnectionFactory")) {
      // Each JMS branch adds every name the JMS server has bound to an object of the interface;
      // without a JMS server nothing is added and no exception is thrown, unlike getLocation.
      if (applicationAdmin.getServer().getJmsServer() != null) {
        JmsServer jmsServer = applicationAdmin.getServer().getJmsServer();
        ret.addAll(jmsServer.getBoundNamesOfType(queueConnectionFactoryClass != null ?
           queueConnectionFactoryClass :
           (queueConnectionFactoryClass = loadArrayClass("[Ljavax.jms.QueueConnectionFactory;", false))));
      }
    } else if (type.equals("javax.jms.TopicConnectionFactory")) {
      if (applicationAdmin.getServer().getJmsServer() != null) {
        JmsServer jmsServer = applicationAdmin.getServer().getJmsServer();
        ret.addAll(jmsServer.getBoundNamesOfType(topicConnectionFactoryClass != null ?
           topicConnectionFactoryClass :
           (topicConnectionFactoryClass = loadArrayClass("[Ljavax.jms.TopicConnectionFactory;", false))));
      }
    } else if (type.equals("javax.jms.XAQueueConnectionFactory")) {
      if (applicationAdmin.getServer().getJmsServer() != null) {
        JmsServer jmsServer = applicationAdmin.getServer().getJmsServer();
        ret.addAll(jmsServer.getBoundNamesOfType(xaQueueConnectionFactoryClass != null ?
           xaQueueConnectionFactoryClass :
           (xaQueueConnectionFactoryClass = loadArrayClass("[Ljavax.jms.XAQueueConnectionFactory;", false))));
      }
    } else if (type.equals("javax.jms.XATopicConnectionFactory")) {
      if (applicationAdmin.getServer().getJmsServer() != null) {
        JmsServer jmsServer = applicationAdmin.getServer().getJmsServer();
        ret.addAll(jmsServer.getBoundNamesOfType(xaTopicConnectionFactoryClass != null ?
           xaTopicConnectionFactoryClass :
           (xaTopicConnectionFactoryClass = loadArrayClass("[Ljavax.jms.XATopicConnectionFactory;", false))));
      }
    } else if (type.equals("javax.jms.Queue")) {
      if (applicationAdmin.getServer().getJmsServer() != null) {
        JmsServer jmsServer = applicationAdmin.getServer().getJmsServer();
        ret.addAll(jmsServer.getBoundNamesOfType(queueClass != null ?
           queueClass :
           (queueClass = loadArrayClass("[Ljavax.jms.Queue;", false))));
      }
    } else if (type.equals("javax.jms.Topic")) {
      if (applicationAdmin.getServer().getJmsServer() != null) {
        JmsServer jmsServer = applicationAdmin.getServer().getJmsServer();
        ret.addAll(jmsServer.getBoundNamesOfType(topicClass != null ?
           topicClass :
           (topicClass = loadArrayClass("[Ljavax.jms.Topic;", false))));
      }
    } else if (type.equals("javax.mail.Session")) {
      app = applicationAdmin;

      // The mail sessions of every archive up the chain are added, skipping those without a
      // location; server-level sessions are not included here.
      while (app != null) {
        List mailSessions = app.getArchive().getMailSessions();
        Iterator iter = mailSessions.iterator();

        while (iter.hasNext()) {
          MailSessionInfo msi = (MailSessionInfo) iter.next();
          if (msi.getLocation() != null) {
            ret.add(msi.getLocation());
          }
        }

        app = app.getParent();
      }
    } else {
      // Reached for any type not named above.
      throw new InstantiationException("Unknown resource type: "+type);
    }

    return ret;
  }

  /**
   * Looks the name up in the container's naming context and returns the session's properties; a
   * missing binding throws NamingException, and a bound object that is not a javax.mail.Session
   * throws ClassCastException.
   */
  public Properties getMailSession(String name) throws NamingException {
    Session session = (Session) applicationAdmin.getNamingContext().lookup(name);
    return session.getProperties();
  }

  /**
   * Loads the class named by a JVM array descriptor with Class.forName, using this class's own
   * loader, and returns it or its element type; "[Ljavax.jms.Queue;" with returnArray false yields
   * javax.jms.Queue. A missing class is rethrown as NoClassDefFoundError, an Error rather than a
   * checked exception.
   */
  static Class loadArrayClass(String loadClassName, boolean returnArray) {
    try {
      Class cls = Class.forName(loadClassName);
      return returnArray ? cls : cls.getComponentType();
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Most lookups dereference this container, so it must be non-null.
   */
  public ApplicationResourceFinder(ApplicationContainer admin) {
    applicationAdmin = admin;
  }
}
