/*
 * Command-line launcher that fetches an application-client jar from a remote server and runs its
 * Main-Class in this JVM. main splits the URL argument into provider URLs, client jar name,
 * application name and a per-server cache directory. It opens an RMI naming context with the given
 * user and password and looks up an ApplicationClientConnector. It then sets the naming system
 * properties so the client code sees the same server and credentials. Finally launchApplication
 * loads the jar through a RemoteClassLoader and invokes its main by reflection with the remaining
 * arguments.
 */
package com.dorbevel.client.applicationlauncher;

import com.dorbevel.FileBackedContext;
import com.dorbevel.RemoteClassLoader;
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

public class ApplicationLauncher
{

  public static final void printUsage()
  {
    System.out.println
        ( "Usage:\njava -jar applicationlauncher.jar "
        + "ormi://rmi.thehost.com/application/clientApplicationName(.jar) "
        + "username password");
  }

  /**
   * The connector is given the cached copy's modification stamp. A reply without bytes is filled
   * from the cache and keeps the reply's stamp, while a null reply means the jar was not found.
   */
  public static void launchApplication(ApplicationClientConnector con,
      final String applicationName, final String clientJar, String[] argu,
      String cacheDir)
      throws NamingException, IOException, InstantiationException,
      InvocationTargetException
  {
    ClassLoader cl = null;

    RemoteClassLoader rclassloader = new RemoteClassLoader(Thread.currentThread()
        .getContextClassLoader(), new Context[] {}, con, applicationName, cacheDir);
    RemoteData jarData = con.getJar(clientJar, rclassloader
        .getCacheLastModified(clientJar));
    if (jarData != null && jarData.getData() == null)
      jarData = new RemoteData(rclassloader.readCachedBytes(clientJar),
          jarData.getModified());
    if (jarData == null)
    {
      throw new InstantiationException("Could not find application-client '"
          + clientJar + "'");
    }

    // The whole jar array, from offset 0 to its length, is registered as a context of the loader
    // before the Main-Class name is requested.
    rclassloader.addContext(new FileBackedContext(null, null, jarData.getData(),
        0, jarData.getData().length, false), null, null);

    String mainClassName = rclassloader.getMainClassName();

    if (mainClassName == null)
    {
      throw new InstantiationException("No Main-Class specified in '"
          + clientJar + "'");
    }

    try
    {
      Class mainClass = Class.forName(mainClassName, true, rclassloader);

      if (mainClass == null)
      {
        throw new InstantiationException("Main-Class '" + mainClassName
            + "' not found");
      }
      Method main;
      try
      {
        // The loader becomes the thread's context loader before main runs and stays so afterwards.
        // stringArrayClass is resolved once and then reused from the static field.
        Thread.currentThread().setContextClassLoader(rclassloader);
        main = mainClass.getMethod("main", stringArrayClass != null ? stringArrayClass : (stringArrayClass = loadClass("[Ljava.lang.String;")));
      } catch (NoSuchMethodException nsme)
      {
        throw new InstantiationException("main-class '" + mainClass
            + "' does not have a public static void main(String[] args) method");
      }
      try
      {
        // The arguments are wrapped in an Object array so the String array arrives as main's
        // single parameter. Exceptions thrown by the client's main reach the caller as
        // InvocationTargetException.
        main.invoke(null, new Object[] { argu });
      } catch (IllegalAccessException iae)
      {
        throw new InstantiationException("Could not access main method");
      }
    } catch (ClassNotFoundException cnfe)
    {
      throw new InstantiationException("Main-Class '" + mainClassName
          + "' not found");
    }
  }

  public static Class stringArrayClass;

  public static void main(String[] args) throws Throwable
  {
    String clientJar = null;
    String applicationName = null;
    ApplicationClientConnector connector = null;
    String cacheDir = null;

    try
    {

      if (args.length < 3)
      {
        printUsage();
        return;
      }

      // PROVIDER_URL is replaced further down with the URLs parsed from the first argument.
      Hashtable pvec = new Hashtable();
      pvec.put(Context.PROVIDER_URL, RMIInitialContextFactory.class
          .getName());
      pvec.put(Context.SECURITY_PRINCIPAL, args[1]);
      pvec.put(Context.SECURITY_CREDENTIALS, args[2]);

      String url = args[0];
      if (url.length() == 0)
      {
        System.err.println("Invalid (empty) URL");
        return;
      }
      StringTokenizer tok = new StringTokenizer(url, ",");
      StringBuffer providerUrlBuffer = new StringBuffer();
      while (tok.hasMoreElements())
      {
        String curURL = tok.nextToken();

        if (providerUrlBuffer.length() > 0)
          providerUrlBuffer.append(",");

        int lastSlash = curURL.lastIndexOf('/');
        clientJar = curURL.substring(lastSlash + 1);

        if (lastSlash < 0)
        {
          System.err.println("Error: Invalid URL");
          printUsage();
          return;
        }

        curURL = curURL.substring(0, lastSlash);

        if (cacheDir == null)
          cacheDir = System.getProperty("user.home") + File.separatorChar
              + ".application-client-cache" + File.separatorChar
              + curURL.replace(':', '_').replace('/', '_');

        applicationName = curURL.substring(curURL.lastIndexOf('/') + 1);
        providerUrlBuffer.append(curURL);
      }

      pvec.put(Context.PROVIDER_URL, providerUrlBuffer.toString());

      Context ctx = null;
      try
      {
        ctx = new RMIInitialContextFactory().getInitialContext(pvec);
      } catch (NamingException ne)
      {
        System.err.println("Communication error: " + ne.getMessage());
        return;
      }

      connector = (ApplicationClientConnector) ctx
          .lookup("java:comp/ApplicationClientConnector");

      // Set after the lookup so the client application's own InitialContext calls use the
      // application-client factory with the same URLs and credentials.
      System
          .setProperty(Context.PROVIDER_URL, providerUrlBuffer.toString());
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY,
          "com.dorbevel.server.ApplicationClientInitialContextFactory");
      System.setProperty(Context.SECURITY_PRINCIPAL, args[1]);
      System.setProperty(Context.SECURITY_CREDENTIALS, args[2]);

      // Everything after the URL, user and password is passed on to the client's main.
      String cargs[] = new String[args.length - 3];
      System.arraycopy(args, 3, cargs, 0, cargs.length);
      launchApplication(connector, applicationName, clientJar, cargs, cacheDir);
    } catch (NamingException ne)
    {
      // Naming failures also print the root cause's stack trace and the usage text. Exceptions not
      // caught here propagate out of main.
      System.err.println("Error: " + ne.getMessage());
      if (ne.getRootCause() != null)
        ne.getRootCause().printStackTrace(System.err);
      printUsage();
      return;
    } catch (SecurityException e)
    {
      System.err.println("Security error: " + e.getMessage());
    } catch (InstantiationException e)
    {
      System.err.println(e.getMessage());
    }

  }

  /**
   * Turns a missing class into NoClassDefFoundError so the caller needs no checked-exception
   * handling.
   */
  private static Class loadClass(String string)
  {
    try
    {
      return Class.forName(string);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
