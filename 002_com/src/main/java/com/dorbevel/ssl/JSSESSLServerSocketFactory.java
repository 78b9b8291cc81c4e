/*
 * Opens an SSL server socket on the given port, backlog and bind address, configured from
 * serverProperties. An optional provider class is registered with java.security.Security first. If
 * no provider or the Sun JSSE provider is named, an SSLContext is built from the supplied key
 * store bytes and password. Otherwise the platform's default SSL server socket factory is used and
 * the key store is ignored. Configuration failures surface as IOException.
 */
package com.dorbevel.ssl;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;

/** A JSSE based SSL server socket factory.
 */
public class JSSESSLServerSocketFactory implements SSLServerSocketFactory
{
  public ServerSocket createServerSocket(int port,
					 int backlog,
					 InetAddress bindAddress,
					 Properties serverProperties,
					 Properties initProperties,
					 byte[] keyStore) 
    throws IOException
  {
    // A null property set is treated as empty, which takes the key-store branch, where a missing
    // key store or keyStore.password raises IOException.
    if (serverProperties==null) serverProperties=new Properties();
    String providerClassName=serverProperties.getProperty("provider");
    if (providerClassName!=null && Security.getProvider(providerClassName)==null)
    {
      try
      {
 	// The class is loaded by name and created through its no-argument constructor; each reflection
 	// failure below becomes an IOException carrying only a message.
 	java.security.Security.addProvider((Provider)Class.forName(providerClassName).newInstance());
      }
      catch (InstantiationException e)
      {
        throw new IOException("Unable to instantiate provider "+providerClassName);
      }
      catch (IllegalAccessException e)
      {
        throw new IOException("Unable to instantiate provider "+providerClassName+" (IllegalAccessException)");
      }
      catch (ClassNotFoundException e)
      {
        throw new IOException("Provider "+providerClassName+" not foud");
      }
      catch (ClassCastException e)
      {
        throw new IOException("Class "+providerClassName+" is not an instance of java.security.Provider");
      }
    }

    if (providerClassName==null
	|| providerClassName.equals("com.sun.net.ssl.internal.ssl.Provider"))
    {      
      // Sun's provider: build the SSL context from the given key store
      if (keyStore==null)
        throw new IOException("No keystore specified");

      Object factory=null;
      
      try
      {
        // Defaults are protocol TLS, key manager algorithm SunX509 and key store type JKS; the
        // password has no default.
        String protocol=serverProperties.getProperty("protocol","TLS");
        
        String algorithm=serverProperties.getProperty("algorithm","SunX509");
        String keyStoreType=serverProperties.getProperty("keyStore.type","JKS");
        String keyStorePassword=serverProperties.getProperty("keyStore.password");
        if (keyStorePassword==null) throw new IOException("keyStore.password not set");
          
        SSLContext ctx=SSLContext.getInstance(protocol);

        KeyManagerFactory kmf=KeyManagerFactory.getInstance(algorithm);
        KeyStore ks=KeyStore.getInstance(keyStoreType);

        // One password both opens the key store and recovers its private keys, so the store and
        // its keys must share it.
        final char[] kspCharArray=keyStorePassword.toCharArray(); 
        ks.load(new ByteArrayInputStream(keyStore),kspCharArray);
        kmf.init(ks,kspCharArray);

        // Null trust managers and null randomness make SSLContext use its defaults; only the key
        // managers come from the supplied store.
        ctx.init(kmf.getKeyManagers(), null, null);
      
        javax.net.ssl.SSLServerSocketFactory sf = ctx.getServerSocketFactory();
        SSLServerSocket result=(SSLServerSocket)sf.createServerSocket(port,backlog,bindAddress);        
        // Client authentication is required only when needs-client-auth equals true, ignoring
        // case; otherwise the socket keeps its default.
        if ("true".equalsIgnoreCase(serverProperties.getProperty("needs-client-auth")))
          result.setNeedClientAuth(true);
        result.setEnableSessionCreation(true);
        return result;
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new IOException("No such algorithm: "+e.getMessage());
      }
      catch (KeyStoreException e)
      {
        throw new IOException("Key-store error: "+e.getMessage());
      }
      catch (UnrecoverableKeyException e)
      {  
        throw new IOException("Unrecoverable key error: "+e.getMessage());
      }
      catch (KeyManagementException e)
      {
        throw new IOException("Key management error: "+e.getMessage());
      }
      catch (CertificateException e)
      {
        throw new IOException("Certificate error: "+e.getMessage());
      }
    }
    else
    {
      javax.net.ssl.SSLServerSocketFactory defaultSF=(javax.net.ssl.SSLServerSocketFactory)javax.net.ssl.SSLServerSocketFactory.getDefault();
      SSLServerSocket result=(SSLServerSocket)defaultSF.createServerSocket(port,backlog,bindAddress);
      result.setEnableSessionCreation(true);
      // Unlike the key-store branch, this path sets client auth explicitly either way and limits
      // each accept to 15000 ms.
      result.setNeedClientAuth("true".equalsIgnoreCase(serverProperties.getProperty("needs-client-auth")));
      result.setSoTimeout(15000);
      return result;
    }
  }
}
