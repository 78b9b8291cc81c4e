/*
 * Defines classes from bytes fetched over an RMI connection for one named application, giving each
 * class the supplied CodeSource. The client connection is created lazily from the config
 * connection on the first lookup and is reused afterwards. Any lookup that yields no bytes, or
 * fails with an I/O or naming error, ends in ClassNotFoundException.
 */
package com.dorbevel;

import com.dorbevel.server.administration.RemoteData;

import java.io.IOException;
import java.security.CodeSource;
import java.security.SecureClassLoader;

import javax.naming.NamingException;

public class RemoteClassLoader extends SecureClassLoader {

  private RmiConnection remoteConfig;
  private RmiConnection remoteClient;
  private String applicationName;
  private CodeSource codeSource;

  public Class findClass(String className) throws ClassNotFoundException {

    // Dynamic proxies are never loaded remotely
    //
    if (className.indexOf ("__Proxy") >= 0)
      throw new ClassNotFoundException (className);

    try {
      RmiConnection config = remoteConfig;
      // With no client yet, a lookup is refused unless the config connection reports isInCommand.
      // Once a client exists, this check no longer blocks lookups.
      if (!config.isInCommand () && remoteClient == null) 
        throw new ClassNotFoundException (className);
      
      if (remoteClient == null)
        remoteClient = new RmiConnection (config);
      
      // The context class loader is set again on every lookup, so the loader of the calling thread
      // is the one used each time.
      remoteClient.setClassLoader (Thread.currentThread().getContextClassLoader ());
      RmiConnection client = remoteClient;

      RemoteData data = client.getClassData (
        client.getServer().getContext (applicationName, null, null, false, false), 
        className, 
        getLastModified(className));
      byte [] bytes = data == null ? null : data.getData ();
      
      if (bytes != null) 
        return defineClass (className, bytes, 0, bytes.length, codeSource);
      
    } catch (IOException io) {
    } catch (NamingException e) {}

    throw new ClassNotFoundException (className);
  }

  /**
   * Returns -1 for every class. That value is passed to the server as the timestamp of the
   * caller's copy.
   */
  public long getLastModified(String className){
    return -1;
  }  

  public RemoteClassLoader (ClassLoader parent, RmiConnection remoteConfig, String applicationName, CodeSource source) {
    super (parent);

    // super(parent) has already run at this point, so the null check only rejects the instance
    // after the superclass is built.
    if (parent == null)
      throw new NullPointerException ("parent was null");
    
    this.remoteConfig = remoteConfig;
    this.applicationName = applicationName;
    this.codeSource = source;
  }
}
