/*
 * A base container whose instance methods all return fixed defaults: false, null, or nothing for
 * bindContext. It also has a static helper, unpackArchiveUrl, that turns an .ear, .jar, .war or
 * .rar URL into the URL of a directory the archive was unpacked into. The helper re-extracts only
 * when that directory is missing or older than the archive. isRunning reports whether the static
 * instance field has been set.
 */
package com.dorbevel;

import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class ContainerBase extends LoggingComponent
{
  /**
   * Read once, when the class loads, from the boolean property "cts.debug", which defaults to
   * false.
   */
  public final static boolean debugEnabled = JavaEnvironment.getBooleanProperty("cts.debug", false);

  public final static ByteString[] internalPackages = { 
    new ByteString("com/dorbevel/") 
  };

  public final static AuthPrincipal containerPrincipal = new RolePrincipal(new SecurityRole("container actions"));

  public boolean isClustered()
  {
    return false;
  }

  public boolean isSecure()
  {
    return false;
  }

  /**
   * Only its non-null state is used here, by isRunning.
   */
  static ContainerBase instance;

  public void bindContext(Context root)
    throws InstantiationException
  {
  }

  public ObjectHolder getJmsProvider()
  {
    return null;
  }

  public NullAdapter getSecurityManager()
  {
    return null;
  }

  public ClassLoader getApplicationClassLoader()
  {
    return null;
  }

  public AuthPrincipal getPrincipal()
  {
    return null;
  }

  public ComponentFactory getResourceManager()
  {
    return null;
  }
  
  public EnvironmentBinder createContext(String name, ErrorHandler errorHandler)
    throws InstantiationException
  {
    return null;
  }

  protected static PrintStream out = System.out;
  protected static Map cache = new HashMap();

  /**
   * Returns elementURL unchanged when autodeploy is off, when it names an existing directory, or
   * when it has no archive suffix. Otherwise the archive is extracted into a directory named after
   * the file without its extension. For example, file "/apps/shop.ear" with root "/deploy" gives
   * "/deploy" + separator + "shop". With a null root it gives "/apps/shop", next to the archive.
   * If extraction fails, the directory is removed and elementURL is returned; in every other case
   * the directory URL is returned.
   */
  public static URL unpackArchiveUrl(URL elementURL, boolean autodeploy, String localManifestRootPath, Logger logger)
  {
    if(!autodeploy)
      return elementURL;

    // An already exploded directory deployment is used as is.
    if(elementURL.getProtocol().equals("file") && new File(elementURL.getFile()).isDirectory())
      return elementURL;

    if(!(elementURL.getFile().endsWith(".ear")
      || elementURL.getFile().endsWith(".jar")
      || elementURL.getFile().endsWith(".war")
      || elementURL.getFile().endsWith(".rar")))
    {
      return elementURL;
    }

    // The user is not willing to unpack anything, so assume the
    // user knows what he's doing ...

    if(!autodeploy)
      return elementURL;

    // To autounpackage the archive, we create a
    // memory instance from the package.

    String elementname = elementURL.getFile();

    // A dot always exists here because the suffix check above passed, so lastIndexOf cannot return
    // -1.
    elementname = elementname.substring(0, elementname.lastIndexOf('.'));

    String name;
    if(localManifestRootPath != null) 
    {
      // URL paths use '/', but the platform separator is also stripped, so only the bare archive
      // name is placed under the root path.
      if(elementname.indexOf('/') >= 0)
        elementname = elementname.substring(elementname.lastIndexOf('/') + 1);
      if(elementname.indexOf(File.separatorChar) >= 0)
       elementname = elementname.substring(elementname.lastIndexOf(File.separatorChar) + 1);
      name = localManifestRootPath + File.separatorChar + elementname;
    } else
      name = elementname;

    File dir = new File(name);
    
    File source = new File(elementURL.getFile());

    boolean doReinstall = false;

    // The archive must be extracted again if the directory is missing or older than the archive.
    // An out-of-date directory is deleted first, so no stale files survive next to the new ones.
    if(!dir.exists())
      doReinstall = true;
    else
    if(dir.lastModified() < source.lastModified())
    {
      doReinstall = true;
      deleteRecursive(dir);
    }

    if(doReinstall && source.exists())
    {
      System.out.print("Auto-unpacking " + source + "... ");
      if(logger != null) logger.log(new LogEvent("Auto-unpacking " + source + "... "));

      dir.mkdir();
      try
      {
        // The whole archive is read into memory and copied entry by entry from an in-memory
        // archive context into a file-system context rooted at dir.
        ContextUtils.copyContext(
          new MemoryArchiveContext(StreamUtils.readFile(source), false)
          , new FileSystemContext2(dir, null));

        System.out.println("done.");
        if(logger != null) logger.log(new LogEvent("Auto-unpacking " + source + "... done."));

      } catch(NamingException e)
      {
        System.err.println("Error unpacking: " + e.getMessage());
        deleteRecursive(dir);
        return elementURL;
      } catch(IOException e)
      {
        System.err.println("Error unpacking: " + e.getMessage());
        deleteRecursive(dir);
        return elementURL;
      }
      // The directory is stamped with the archive's time so the next call sees it as current. On
      // failure the directory is removed and the archive URL is returned instead.
      dir.setLastModified(source.lastModified());
    }

    try
    {
      elementURL = dir.toURL();
    } catch(MalformedURLException e)
    {
    }

    return elementURL;

  }

  /**
   * Children are deleted before their parent because File.delete fails on a non-empty directory.
   * listFiles returns null for plain files, which ends the recursion.
   */
  private static void deleteRecursive(File file)
  {
    File[] children = file.listFiles();
    if(children != null)
      for(int i = 0; i < children.length; i++)
        deleteRecursive(children[i]);
    file.delete();
  }

  public EnvironmentBinder getConfig()
  {
    return null;
  }

  public static boolean isRunning()
  {
    if(instance != null)
      return true;

    return false;
  }

  public boolean isServiceEnabled(String serviceName)
    throws InstantiationException
  {
    return false;
  }

  public ThreadPool getSessionManager()
  {
    return null;
  }
}
