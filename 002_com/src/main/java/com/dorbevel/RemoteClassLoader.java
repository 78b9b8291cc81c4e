/*
 * Class loader for an application client that gets classes and jars from a remote server and keeps
 * copies in a local cache directory. findClass first tries the inherited JndiClassLoader lookup,
 * and only then asks the server for the bytes of that one class. The request goes either over a
 * ClientConnection or directly through the connector. addClassPathItem fetches each named jar once
 * and sends the cached file's time with the request. A reply without data is served from the
 * cache, and a reply with data is written to it. Without a cache directory, the cache helpers do
 * nothing or report -1.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.server.administration.ApplicationClientConnector;
import com.dorbevel.server.administration.RemoteData;
import com.dorbevel.server.rmi.DorbevelRemote;

import java.io.File;
import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Loads classes for an application client from a remote server, comparing
 * jars against a local cache directory.
 */
public class RemoteClassLoader
       extends JndiClassLoader
{
  /**
   * Connector to the remote application server.
   */
  private ApplicationClientConnector connector;
  private String applicationName;
  /**
   * Names are recorded before the fetch, so every jar name is requested at most once, even if that
   * request fails.
   */
  private List loadedJars = null;

  private String cacheDirectory;

  /**
   * Falls back to loading the class data from the remote server.
   */
  public Class findClass(String name)
         throws ClassNotFoundException
  {
    try
    {
      Class c = super.findClass(name);

      if (c != null)
      {
        return c;
      }
    }
    catch (ClassNotFoundException e)
    {
    }

    // Names starting with __Proxy are never requested from the server.
    if (name.startsWith("__Proxy"))
    {
      throw new ClassNotFoundException(name);
    }

    try
    {
      byte [] b;

      ApplicationClientConnector conn1 = connector;

      getCachedResourceTime(name);

      // An existing client connection or an DorbevelRemote connector uses the RMI path with the
      // cache time; otherwise the connector is asked directly with time 0.
      if ((remoteClient != null) ||
          (conn1 instanceof DorbevelRemote))
      {
        // The ClientConnection is built once from the connector's remote handler and reused by
        // later lookups.
        if (remoteClient == null)
        {
          remoteClient = new ClientConnection(((DorbevelRemote)conn1).getRemoteHandler().getConnection());
        }

        remoteClient.setClassLoader(Thread.currentThread().getContextClassLoader());

        com.dorbevel.server.rmi.RMIContext ctx = remoteClient.getServer().getContext(applicationName,
            null,
            null,
            false,
            false);
        // Sends the cached file time for the class name, or -1 without a cache directory. A null
        // reply leaves b null.
        RemoteData code = remoteClient.loadClassData(ctx, name, getCachedResourceTime(name));
        b = (code == null ) ? null : code.getData();
      }
      else
      {
        RemoteData data = (conn1 == null) ? null : conn1.getClassData(name, 0L);
        b = (data == null) ? null : data.getData();
      }

      if (b != null)
      {
        // Every class defined here gets the protection domain of the first class path entry.
        return defineClass(name, b, 0, b.length, this.entries[0].protectionDomain);
      }
    }
    catch (IOException e)
    {
    }
    catch (NamingException e)
    {
      // Ignore these
    }

    // Reached on a null reply, an IOException or a NamingException, all of which end as
    // ClassNotFoundException.
    throw new ClassNotFoundException(name);
  }

  private ClientConnection remoteClient;

  public RemoteClassLoader(ClassLoader parent, Context[] ctx,
                           ApplicationClientConnector connector,
                           String applicationName, String cacheDirectory)
  {
    super(parent, ctx, null, null);
    this.connector = connector;
    this.applicationName = applicationName;
    this.cacheDirectory = cacheDirectory;

    initClassPath();
  }

  /**
   * File.lastModified gives 0 for a missing file, so -1 is returned only when no cache directory
   * is configured.
   */
  public long getCacheLastModified(String jarname)
  {
    if (cacheDirectory != null)
    {
      return new File(cacheDirectory + "/" + jarname).lastModified();
    }
    else
    {
      return -1;
    }
  }

  /**
   * Overridden to fetch the jar from the remote connector and add it as a
   * file-backed context.
   */
  protected void addClassPathItem(Context baseCtx,
                                  String jarname,
                                  ProtectionDomain pd)
  {
    if (connector == null)
    {
      return;
    }

    // Only accept relative entries
    if (jarname.indexOf("..") >= 0)
    {
      return;
    }

    // Resolve the entry relative to the directory of the parent jar.
    if (baseCtx instanceof FileBackedContext)
    {
      String parentJar = ((FileBackedContext) baseCtx).getName();

      if ((parentJar != null) && (parentJar.indexOf('/') >= 0))
      {
        // Example: parent jar lib/app.jar with entry util.jar gives lib/util.jar. A parent name
        // without '/' leaves the entry unchanged.
        jarname = parentJar.substring(0, parentJar.lastIndexOf('/') + 1).concat(jarname);
      }

    }

    try
    {
      if (loadedJars == null)
      {
        loadedJars = new ArrayList();
      }

      if (loadedJars.contains(jarname))
      {
        return;
      }
      else
      {
        loadedJars.add(jarname);
      }

      RemoteData jar;
      try
      {
        jar = connector.getJar(jarname, getCacheLastModified(jarname));

        if (jar != null)
        {
          if (jar.getData() == null)
          {
            // The reply carried no bytes, so the cached copy is used under the reply's timestamp.
            // If the cache read fails, the bytes are an empty array.
            jar = new RemoteData(readCachedBytes(jarname), jar.getLastModified());
          }
          else
          { // The remote data was sent, so update the local cache
            writeToCache(jarname, jar);
          }
        }
      }
      catch (IllegalArgumentException e)
      {
        // An IllegalArgumentException from the connector is handled as if no jar came back.
        jar = null;
      }

      if (jar != null)
      {
        // The jar bytes become an in-memory context under the first existing context and are added
        // with the given protection domain.
        FileBackedContext f = new FileBackedContext(this.getContexts()[0],
          jarname,
          jar.getData(),
          0,
          jar.getData().length,
          false);
        addContext(f, null, pd);
      }
    }
    catch (IOException e)
    {
    }
    catch (NamingException e)
    {
    }
  }

  public long getCachedResourceTime(String n)
  {
    if (cacheDirectory != null)
    {
      return new File(cacheDirectory + "/" + n).lastModified();
    }
    else
    {
      return -1;
    }
  }

  public byte[] readCachedBytes(String jarname)
  {
    if (cacheDirectory == null)
    {
      // A missing cache directory and a read error both yield an empty array rather than null, so
      // callers can always take its length.
      return new byte[0];
    }

    try
    {
      return IOUtils.readFile(cacheDirectory + File.separatorChar + jarname);
    }
    catch (IOException e)
    {
      return new byte[0];
    }
  }

  public void writeToCache(String jarname, RemoteData newData)
  {
    if (cacheDirectory != null)
    {
      File f = new File(cacheDirectory + File.separatorChar + jarname);
      IOUtils.createParentDirectories(f);

      try
      {
        IOUtils.writeFile(f.getPath(), newData.getData());
        // The file time is set to the server's timestamp, so getCacheLastModified reports it on
        // the next request.
        f.setLastModified(newData.getLastModified());
      }
      catch (IOException e)
      {
        // Don't log these
      }
    }
  }
}
