/*
 * Class loader that first searches its local archives and otherwise downloads class bytes and jar
 * files from a remote application server. Classes arrive either through the connector or through
 * an RmiConnection opened lazily when the connector is a DorbevelRemote. Jars named in
 * addClassPathEntry are requested once each, mirrored in an optional cache directory whose file
 * timestamps are sent with each request, and added as in-memory archive contexts.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.archive.MemoryArchiveContext;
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

public class RemoteClassLoader2
  extends ArchiveClassLoader
{
  private ApplicationClientConnector connector;
  private String applicationName;
  private RmiConnection remoteConnection;
  
  public Class findClass(String name)
    throws ClassNotFoundException
  {
    try
    {
      Class result = super.findClass(name);
      
      if (result != null) {
        return result;
      }
    }
    catch (ClassNotFoundException localClassNotFoundException) {}
    // Names starting with "__Proxy" are never requested from the server.
    if (name.startsWith("__Proxy")) {
      throw new ClassNotFoundException(name);
    }
    try
    {
      ApplicationClientConnector connector = this.connector;
      
      getCachedLastModified(name);
      
      byte[] retData;
      
      // With no RmiConnection and a connector that is not an DorbevelRemote, class data is
      // requested with timestamp 0.
      if ((this.remoteConnection == null) && (!(connector instanceof DorbevelRemote)))
      {
        RemoteData data = (connector == null) ? null : connector.getClassData(name, 0L);
        retData = (data == null) ? null : data.getData();
      }
      else
      {
        // Opened once from the connector's remote object reference and reused for later classes.
        if (this.remoteConnection == null) {
          this.remoteConnection = new RmiConnection(((DorbevelRemote)connector).getRemoteObjectRef().getConnection());
        }
        // The current thread's context class loader is set on the connection before each request.
        this.remoteConnection.setClassLoader(Thread.currentThread().getContextClassLoader());
        
        RemoteData data = this.remoteConnection.getClassData(this.remoteConnection.getServer().getContext(this.applicationName, null, null, false, false), name, getCachedLastModified(name));
        retData = data == null ? null : data.getData();
      }
      
      if (retData != null) {
        // Defined with the code source of the first archive entry; a null reply falls through to
        // ClassNotFoundException.
        return defineClass(name, retData, 0, retData.length, this.entries[0].codeSource);
      }
    }
    catch (IOException ignored) {}
    catch (NamingException ignored) {}
    throw new ClassNotFoundException(name);
  }
  
  protected void addClassPathEntry(Context context, String name, ProtectionDomain pd)
  {
    if (this.connector == null) {
      return;
    }
    // Names containing ".." are skipped.
    if (name.indexOf("..") >= 0) {
      return;
    }
    if ((context instanceof MemoryArchiveContext))
    {
      String contextName = ((MemoryArchiveContext)context).getContextName();
      // Resolves name against the directory of the containing archive: context "lib/app.jar" with
      // "util.jar" gives "lib/util.jar".
      if ((contextName != null) && (contextName.indexOf('/') >= 0)) {
        name = contextName.substring(0, contextName.lastIndexOf('/') + 1).concat(name);
      }
    }
    try
    {
      if (this.loadedNames == null) {
        this.loadedNames = new ArrayList();
      }
      if (this.loadedNames.contains(name)) {
        return;
      }
      // Recorded before the fetch, so a name whose fetch fails is not requested again.
      this.loadedNames.add(name);
      RemoteData data;
      try
      {
        data = this.connector.getJar(name, getCacheTimestamp(name));
        if (data != null)
        {
          // A reply without bytes is filled from the cached copy with the server's timestamp; a
          // reply with bytes refreshes the cache.
          if (data.getData() == null) {
            data = new RemoteData(readFromCache(name), data.getLastModified());
          } else {
            saveToCache(name, data);
          }
        }
      }
      catch (IllegalArgumentException e)
      {
        // An IllegalArgumentException from the connector skips this entry.
        data = null;
      }
      if (data != null)
      {
        // The new archive is attached under the first context and spans the whole downloaded byte
        // array.
        addContext(new MemoryArchiveContext(getContexts()[0], name, data.getData(), 0, data.getData().length, false), null, pd);
      }
    }
    catch (NamingException|IOException ignored) {}
  }
  
  private List loadedNames;
  private String cacheDir;
  
  /**
   * Timestamp of the cached copy, where File.lastModified gives 0 for a missing file; -1 means
   * there is no cache directory.
   */
  public long getCacheTimestamp(String name)
  {
    if (this.cacheDir != null) {
      return new File(this.cacheDir + '/' + name).lastModified();
    }
    return -1L;
  }
  
  public long getCachedLastModified(String name)
  {
    if (this.cacheDir != null) {
      return new File(this.cacheDir + '/' + name).lastModified();
    }
    return -1L;
  }
  
  public void saveToCache(String name, RemoteData data)
  {
    if (this.cacheDir != null)
    {
      File file = new File(this.cacheDir + File.separatorChar + name);
      IOUtils.makeParentDirs(file);
      try
      {
        IOUtils.writePathBytes(file.getPath(), data.getData());
        // Copying the server timestamp onto the file makes later getCacheTimestamp calls report
        // it.
        file.setLastModified(data.getLastModified());
      }
      catch (IOException e) {}
    }
  }
  
  public byte[] readFromCache(String name)
  {
    if (this.cacheDir != null) {
      try
      {
        return IOUtils.readPathBytes(this.cacheDir + File.separatorChar + name);
      }
      catch (IOException e) {}
    }
    // No cache directory or a read error yields an empty array.
    return new byte[0];
  }
  
  private final void initLock()
  {
    // Left null; addClassPathEntry creates the list on first use.
    this.loadedNames = null;
  }
  
  public RemoteClassLoader2(ClassLoader parent, Context[] contexts, ApplicationClientConnector connector, String applicationName, String cacheDir)
  {
    super(parent, contexts, null, null);
    initLock();
    
    this.connector = connector;
    this.applicationName = applicationName;
    this.cacheDir = cacheDir;
    
    // Runs after connector and cacheDir are set; addClassPathEntry returns at once while connector
    // is null.
    addAllManifestClassPaths();
  }
}
