/*
 * Builds the name-to-object map behind a component's naming environment and wraps it in a
 * MapNamingContext. createEnvironment fills the map in a fixed order: environment entries, then
 * resource references, then resource environment references, then EJB references. A later binding
 * under a name already used therefore replaces the earlier one. bindResources turns each resource
 * reference into an object from a preset value, a URL, a mail session or a lookup in the given
 * Context, and asks the ResourceFinder for a location when none is set. Failures in lookups or
 * remote calls surface as InstantiationException.
 */
package com.dorbevel;

import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.deployment.ResourceReference;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.server.rmi.RMIServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.mail.Session;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class EnvironmentBinder extends LoggingComponent implements ContextSource, ApplicationClientConnector {
   /**
    * Fixed when the class is initialized; it is false unless the share.classes property lookup
    * yields true.
    */
   public static final boolean shareClasses = JavaEnvironment.getBooleanProperty("share.classes", false);

   public String getResourceName() {
      return null;
   }

   public ApplicationConfig getServiceConfig() {
      return null;
   }

   public NamedResource getConfiguration() {
      return null;
   }

   /**
    * Creates a new javax.mail Session from the settings the finder returns for this name;
    * RemoteException and NamingException from the finder pass through.
    */
   private static Object createMailSession(ResourceFinder finder, String name) throws RemoteException, NamingException {
      return Session.getInstance(finder.getMailSession(name));
   }

   /**
    * Every element of references must be a ResourceEnvironmentReference, since each one is cast.
    * Each reference is put into environment under its own name, or the whole call stops with an
    * exception. NamingException from a lookup and RemoteException from the finder propagate
    * unchanged; a missing location, a bad URL or a null lookup result becomes
    * InstantiationException.
    */
   public static void bindResources(Map environment, ResourceFinder finder, Context context, List references) throws NamingException, InstantiationException, RemoteException {
      Iterator iterator = references.iterator();

      while(iterator.hasNext()) {
         ResourceEnvironmentReference reference = (ResourceEnvironmentReference)iterator.next();
         Object resource = null;
         // A value already carried by the reference is bound as it is, with no location resolution
         // and no lookup.
         if (reference.getValue() != null) {
            resource = reference.getValue();
         } else {
            String type = reference.getType();
            String location;
            byte transactionMode;
            // URL resources are built directly from their location, with no naming lookup; a
            // missing or malformed location fails with the reference name in the message.
            if (type.equals("java.net.URL")) {
               location = reference.getLocation();
               if (location == null) {
                  throw new InstantiationException("No location set for URL resource " + reference.getName());
               }

               try {
                  resource = new URL(location);
               } catch (MalformedURLException e) {
                  throw new InstantiationException("Invalid URL specified for resource " + reference.getName() + ": " + e.getMessage());
               }
            } else {
               location = reference.getLocation();
               if (ContainerBase.debugEnabled) {
                  System.out.println(reference.getName() + ": " + reference.getLocation());
               }

               // The mode defaults to 0 and is read only from ResourceReference instances, so
               // resource-env references start at 0.
               transactionMode = 0;
               if (reference instanceof ResourceReference) {
                  transactionMode = ((ResourceReference)reference).getContainerManagedTransactions();
               }

               // A mode other than 1 survives only when the context is a NamingContextAdapter. For
               // every other context the mode becomes 1, which also rules out the JMS wrapping
               // below.
               if (transactionMode != 1 && !(context instanceof NamingContextAdapter)) {
                  transactionMode = 1;
               }

               // A null or whitespace-only location is obtained from the finder, which receives
               // the reference name, type and mode. The error text says resource-ref or
               // resource-env-ref depending on the reference class.
               if (location == null || location.trim().equals("")) {
                  if (ContainerBase.debugEnabled) {
                     System.out.println("Getting location: " + type);
                  }

                  location = finder.getLocation(reference.getName(), type, transactionMode);
                  if (location == null) {
                     throw new InstantiationException("No location specified for resource-" + (reference instanceof ResourceReference ? "" : "env-") + "ref " + reference.getName());
                  }
               }

               // Mail sessions are created locally from the finder's data for the location,
               // instead of being looked up in the context.
               if (reference.getType().equals("javax.mail.Session")) {
                  resource = createMailSession(finder, location);
               } else {
                  resource = context.lookup(location);
               }

               // Wrap plain JMS factories with the XA-capable ones when available
               if (transactionMode != 1) {
                  // Only a factory that is not already a wrapper gets wrapped. The finder is asked
                  // again, with mode 0, for the location of the XA factory, and an
                  // InstantiationException from it just keeps the object already looked up.
                  // Example: a QueueConnectionFactory reference with mode 0 under a
                  // NamingContextAdapter is first looked up, then replaced by a
                  // QueueConnectionFactoryImpl around the XA factory found at the second location.
                  if (type.equals("javax.jms.QueueConnectionFactory")) {
                     if (!(resource instanceof QueueConnectionFactoryImpl)) {
                        try {
                           location = finder.getLocation(reference.getName(), "javax.jms.QueueConnectionFactory", (byte)0);
                           if (location != null) {
                              resource = new QueueConnectionFactoryImpl((XAQueueConnectionFactory)context.lookup(location));
                           }
                        } catch (InstantiationException e) {
                        }
                     }
                  } else if (type.equals("javax.jms.TopicConnectionFactory") && !(resource instanceof TopicConnectionFactoryImpl)) {
                     try {
                        location = finder.getLocation(reference.getName(), "javax.jms.TopicConnectionFactory", (byte)0);
                        if (location != null) {
                           resource = new TopicConnectionFactoryImpl((XATopicConnectionFactory)context.lookup(location));
                        }
                     } catch (InstantiationException e) {
                     }
                  }
               }

               // A null result counts as an error, not as a binding.
               if (resource == null) {
                  throw new InstantiationException("No '" + reference.getType() + "' found at " + location);
               }
            }
         }

         // HashMap.put replaces any earlier binding with the same name, so for a duplicate name
         // the last reference in the list wins.
         environment.put(reference.getName(), resource);
      }

   }

   private static boolean isShared(ResourceFinder finder) {
      return (byte)0 != 0;
   }

   public static void bindEjbRefs(EJBReference reference, ResourceFinder finder, Context context, Map environment) throws InstantiationException, RemoteException, NamingException {
   }

   public static void bindEjbRefs(EJBReference reference, ResourceFinder finder, Map environment, String path) throws InstantiationException {
   }

   /**
    * The returned context is named prefix/name, e.g. prefix app and name ejb1 give app/ejb1; if
    * either is null, name is used unchanged. resourceRefs, resourceEnvRefs and ejbRefs are all
    * iterated, so none of them may be null.
    */
   public static MapNamingContext createEnvironment(String prefix, String name, ResourceFinder finder, Context context, List entries, List resourceRefs, List ejbRefs, List resourceEnvRefs) throws InstantiationException {
      boolean shared = isShared(finder);
      if (name != null && prefix != null) {
         name = prefix + "/" + name;
      }

      try {
         Map environment = new HashMap();
         EnvironmentEntry.populateEnvironment(environment, entries);

         // Resource references are bound before resource environment references, so a name used in
         // both ends up with the resource-env binding. A NamingException from either call is
         // reported as InstantiationException, with a stack trace printed only when
         // RMIServer.debug is set.
         try {
            bindResources(environment, finder, context, resourceRefs);
            bindResources(environment, finder, context, resourceEnvRefs);
         } catch (NamingException e) {
            if (RMIServer.debug) {
               e.printStackTrace();
            }

            throw new InstantiationException("Error creating context: " + e.getMessage());
         }

         Iterator iterator = ejbRefs.iterator();

         while(iterator.hasNext()) {
            EJBReference reference = (EJBReference)iterator.next();
            if (reference.getLocation() != null) {
               try {
                  if (shared) {
                     bindEjbRefs(reference, finder, context, environment);
                  } else {
                     // The home is looked up at the reference's location and bound under the
                     // reference name. NameNotFoundException and other NamingException get
                     // separate messages that say EJBHome or EJBLocalHome and ejb-ref or
                     // ejb-local-ref.
                     Object home = context.lookup(reference.getLocation());
                     environment.put(reference.getName(), home);
                  }
               } catch (NameNotFoundException e) {
                  throw new InstantiationException("No EJB" + (reference.isLocal() ? "Local" : "") + "Home found at " + reference.getLocation() + " as specified by ejb-" + (reference.isLocal() ? "local-" : "") + "ref " + reference.getName());
               } catch (NamingException e) {
                  throw new InstantiationException("Error looking up EJB" + (reference.isLocal() ? "Local" : "") + "Home: " + e.getMessage());
               }
            } else if (shared) {
               bindEjbRefs(reference, finder, environment, name);
            } else {
               // A reference without a location is resolved by the finder from its name, home,
               // remote, type, link and local flag. A null home or an IllegalArgumentException
               // from the finder becomes InstantiationException.
               try {
                  EJBHome home = finder.getEJBHome(reference.getName(), reference.getHome(), reference.getRemote(), reference.getType(), reference.getLink(), reference.isLocal());
                  if (home == null) {
                     throw new InstantiationException("No location specified for ejb-ref " + reference.getName());
                  }

                  environment.put(reference.getName(), home);
               } catch (IllegalArgumentException e) {
                  throw new InstantiationException(e.getMessage());
               }
            }
         }

         return new MapNamingContext(name, environment, false);
      } catch (RemoteException e) {
         throw new InstantiationException("Error communicating with server: " + e.getMessage());
      }
   }

   public ClassLoader getClassLoader() {
      return null;
   }

   public NamingContextAdapter getNamingContext() {
      return null;
   }

   public Object lookupResource(String name) throws NamingException, InstantiationException {
      return null;
   }
}
