/*
 * Downloads an application client's jar from a server and runs its main method in the current JVM.
 * main parses a comma-separated list of server URIs and builds the naming environment with the
 * user name and password. It then looks up an ApplicationClientConnector and sets matching system
 * properties. launchApplicationClient asks the connector for the jar, reusing the local cache copy
 * when the server sends no data, loads the jar through a RemoteClassLoader2 and calls its main by
 * reflection with the remaining arguments. Naming, instantiation and security errors end main with
 * a message; other failures propagate.
 */
package com.dorbevel.client.applicationlauncher;

import com.dorbevel.RemoteClassLoader2;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * ApplicationLauncher. <br>
 * This launcher retrieves a client jar file from an application server
 * and launches its main class.
  */
public class ApplicationLauncher {
   /**
    * Holds the String[] class, resolved on the first launch through classForName and reused
    * afterwards.
    */
   static Class stringArrayClass;

   public static final void printUsage() {
      System.out.println("Usage:\njava -jar applicationlauncher.jar ormi://rmi.thehost.com/application/clientApplicationName(.jar) username password");
   }

   /** Starts the applicationlauncher */
   public static void main(String[] args) throws Throwable {
      ApplicationClientConnector connector;
      Hashtable props;
      StringTokenizer strTok;
      StringBuffer urlBuffer;
      String applicationClientName = null;
      String directory = null;
      String applicationName = null;
      try {
         try {
            // The first three arguments are URL, user name and password; anything after them is
            // passed to the client.
            if (args.length < 3) {
               printUsage();
               return;
            }

            props = new Hashtable();
            props.put("java.naming.provider.url",
                  "com.dorbevel.server.rmi.RMIInitialContextFactory");
            props.put("java.naming.security.principal", args[1]);
            props.put("java.naming.security.credentials", args[2]);

            String url = args[0];
            if (url.length() == 0) {
               System.err.println("Invalid (empty) URL");
               return;
            }

            strTok = new StringTokenizer(url, ",");
            urlBuffer = new StringBuffer();
            while (strTok.hasMoreElements()) {
               String uri = strTok.nextToken();
               if (urlBuffer.length() > 0) {
                  urlBuffer.append(",");
               }
               int slashIdx = uri.lastIndexOf('/');
               applicationClientName = uri.substring(slashIdx + 1);
               if (slashIdx < 0) {
                  System.err.println("Error: Invalid URL");
                  printUsage();
                  return;
               }

               String naming = uri.substring(0, slashIdx);

               // Only the first URI sets the cache directory; for the example it is
               // <user.home>/.application-client-cache/ormi___rmi.thehost.com_application.
               if (directory == null) {
                  directory = System.getProperty("user.home") + File.separatorChar + ".application-client-cache" + File.separatorChar + naming.replace(':', '_').replace('/', '_');
               }
               // The application name is the last path segment of the naming part, application in
               // the example; with several URIs, it and the client name come from the last one.
               applicationName = naming.substring(naming.lastIndexOf('/') + 1);

               urlBuffer.append(naming);
            }

            // Context.PROVIDER_URL is the key "java.naming.provider.url", so this replaces the
            // value put at the start with the joined server URLs.
            props.put(Context.PROVIDER_URL, urlBuffer.toString());

            Context initialContext;
            try {
               initialContext = new RMIInitialContextFactory()
                     .getInitialContext(props);
            } catch (NamingException ex) {
               System.err.println(new StringBuffer("Communication error: ").append(ex.getMessage()).toString());
               return;
            }

            // A failed lookup throws NamingException, handled below by printing its root cause and
            // the usage.
            connector = (ApplicationClientConnector)initialContext
                  .lookup("java:comp/ApplicationClientConnector");
            // These system properties let the client's own default InitialContext reach the same
            // servers with the same credentials.
            System.setProperty("java.naming.provider.url", urlBuffer.toString());
            System.setProperty("java.naming.factory.initial", "com.dorbevel.server.ApplicationClientInitialContextFactory");
            System.setProperty("java.naming.security.principal", args[1]);
            System.setProperty("java.naming.security.credentials", args[2]);

            String[] clientArgs = new String[args.length - 3];
            System.arraycopy(args, 3, clientArgs, 0, clientArgs.length);

            // IOException and InvocationTargetException from here, including anything the client's
            // main throws, propagate out of main.
            launchApplicationClient(connector, applicationName, applicationClientName, clientArgs, directory);
         } catch (NamingException ex) {
            System.err.println(new StringBuffer("Error: ").append(ex.getMessage()).toString());
            if (ex.getRootCause() != null) {
               ex.getRootCause().printStackTrace(System.err);
            }

            printUsage();
            return;
         } catch (InstantiationException ex) {
            System.err.println(ex.getMessage());
            return;
         }
      } catch (SecurityException ex) {
         System.err.println(new StringBuffer("Security error: ").append(ex.getMessage()).toString());
         return;
      }

   }

   public static void launchApplicationClient(ApplicationClientConnector appClient, String app, String client, String[] args, String cacheDirectory) throws NamingException, IOException, InstantiationException, InvocationTargetException {
      Class mainClass = null;

      // The loader starts with no archive contexts; its parent is the current context class
      // loader.
      RemoteClassLoader2 loader = new RemoteClassLoader2(Thread.currentThread().getContextClassLoader(), new Context[0], appClient, app, cacheDirectory );

       RemoteData jar = appClient.getJar(client, loader.getCacheTimestamp(client));
      // no data returned means the cached copy is still current
      if (jar != null && jar.getData() == null) {
         jar = new RemoteData(loader.readFromCache(client), jar.getLastModified());
      }

      // A null result means the server returned nothing for this client name.
      if(jar == null) {
         throw new InstantiationException(new StringBuffer("Could not find application-client '").append(client).append('\'').toString());
      }

      // The jar bytes are added to the loader as an in-memory archive, from offset 0 through their
      // full length.
      loader.addContext(new MemoryArchiveContext(null, null, jar.getData(), 0, jar.getData().length, false), null, null);
      String mainClassName = loader.getMainClassName();
      if(mainClassName == null) {
         throw new InstantiationException(new StringBuffer("No Main-Class specified in '").append(client).append('\'').toString());
      } else {
         Method method;
         try {
            // Loading with initialize true runs the main class's static initialisers here, before
            // main is looked up.
            mainClass = Class.forName(mainClassName, true, loader);
            if(mainClass == null) {
               throw new InstantiationException(new StringBuffer("Main-Class '").append(mainClassName).append("' not found").toString());
            }

            try {
               // The context class loader is switched to the remote loader before main runs and is
               // not restored afterwards.
               Thread.currentThread().setContextClassLoader(loader);
               Class stringArray = stringArrayClass;
               if(stringArray == null) {
                  stringArray = classForName("[Ljava.lang.String;", true);
                  stringArrayClass = stringArray;
               }

               method = mainClass.getMethod("main", new Class[]{stringArray});
            } catch (NoSuchMethodException ex) {
               throw new InstantiationException(new StringBuffer("main-class '").append(mainClass).append("' does not have a public static void main(String[] args) method").toString());
            }
         } catch (ClassNotFoundException ex) {
            throw new InstantiationException(new StringBuffer("Main-Class '").append(mainClassName).append("' not found").toString());
         }

         try {
            // The null receiver suits a static method; wrapping args in an Object[] passes the
            // whole array as main's single parameter.
            method.invoke((Object)null, new Object[]{args});
         } catch (IllegalAccessException ex) {
            throw new InstantiationException("Could not access main method");
         }
      }
   }

   /**
    * Returns the named class when componentType is true, or its element type when false; a missing
    * class becomes a NoClassDefFoundError.
    */
   static Class classForName(String name, boolean componentType) {
      try {
         Class c = Class.forName(name);
         if(!componentType) {
            c = c.getComponentType();
         }

         return c;
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
