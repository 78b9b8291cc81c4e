/*
 * Holds one SSL listener's settings parsed from an XML node, writes them back as XML, and opens
 * server sockets through an SSLServerSocketFactory loaded by class name. The constructor fills
 * sslProperties, peerSecrets, the keystore bytes and the factory class name, and openServerSocket
 * passes those same objects to the factory's createServerSocket. writeXml emits keystore-password
 * and needs-client-auth as attributes and every other SSL property as a property child; peer
 * secrets are not written.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.ssl.SSLServerSocketFactory;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * configuration objects for an ssl socket
 *
 */


public class SslServerConfig
implements XmlWritable
{
  /**
   * Class names tried in order by openServerSocket when factoryClass is null.
   */
  private static String[] defaultFactoryClasses =
    { "com.dorbevel.ssl.JSSESSLServerSocketFactory" };

  ///////////////////////////////////////////////////////
  //
  // properties for the ssl subsystem
  //
  //////////////////////////////////////////////////////

  protected Properties peerSecrets;

  protected Properties sslProperties;

  /**
   * Raw keystore contents read at construction; null when no keystore attribute was given.
   */
  protected byte[] keystoreBytes;

  protected String factoryClass;

  public void writeXml(PrintWriter out, String indent)
  {
    out.write(indent+"<ssl-config");
    if (factoryClass != null)
      out.write(" factory=\""+
                XMLUtils.escapeXml(factoryClass)+
                '"');

    if (keystorePath != null)
      out.write(" keystore=\""+XMLUtils.escapeXml(keystorePath)+'"');

    if (sslProperties != null &&
        sslProperties.containsKey("keyStore.password"))
    {
      out.write(" keystore-password=\""+
                XMLUtils.escapeXml(sslProperties.getProperty("keyStore.password"))+
                '"');
    }

    if (sslProperties != null &&
        sslProperties.containsKey("needs-client-auth"))
    {
      out.write(" needs-client-auth=\""+
                XMLUtils.escapeXml(sslProperties.getProperty("needs-client-auth"))+
                '"');
    }

    // Works on a copy, so removing the two attribute-backed keys leaves sslProperties intact. For
    // example, props holding keyStore.password, needs-client-auth and provider leave only
    // provider, which gives one property child.
    Map otherProperties = (sslProperties == null) ? new HashMap() : new HashMap(sslProperties);
    otherProperties.remove("keyStore.password");
    otherProperties.remove("needs-client-auth");

    if (otherProperties.isEmpty())
      out.println(" />");
    else
    {
      out.println(">");
      for (Iterator i = otherProperties.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry e = (Map.Entry)i.next();
        out.println(indent+"\t<property name=\""+
                    XMLUtils.escapeXml(e.getKey().toString())+
                    "\" value=\""+
                    XMLUtils.escapeXml(e.getValue().toString())+
                    "\" />");
      }
      out.println(indent+"</ssl-config>");
    }
  }

  public Properties getSslProperties()
  {
    return sslProperties;
  }

  public String getFactoryClass()
  {
    return factoryClass;
  }

  //
  // ssl keystore-related properties
  //

  protected String keystorePath;

  /**
   * Creates the factory afresh on each call with the given loader, running its static
   * initializers, and passes this object's properties, peer secrets and keystore bytes through
   * unchanged.
   */
  public ServerSocket openServerSocket(ClassLoader loader, InetAddress ad, int portNumber, int backlog)
  throws IOException
  {
    if (factoryClass != null)
    {
      SSLServerSocketFactory factory;
      try
      {
        factory = (SSLServerSocketFactory)Class.forName(getFactoryClass(),true,loader).newInstance();
        return factory.createServerSocket(portNumber, backlog,
                                          ad,
                                          getSslProperties(),
                                          peerSecrets,
                                          keystoreBytes);
      }
      catch (Throwable t)
      {
        // Any failure, whether loading, instantiating or creating the socket, becomes an
        // IOException carrying only the message of the original throwable.
        throw new IOException("Unable to intialize SSLServerSocketFactory '"+
                              getFactoryClass()+
                              "': "+t.getMessage());
      }
    }
    else  // try the built-in default factories
    {
      for (int i=0; i < defaultFactoryClasses.length; ++i)
      {
        try
        {
          SSLServerSocketFactory factory =
            (SSLServerSocketFactory)(Class.forName(defaultFactoryClasses[i],
                                                   true,loader).newInstance());
          return factory.createServerSocket(portNumber, backlog,
                                            ad,
                                            sslProperties,
                                            peerSecrets,
                                            keystoreBytes);
        }
        catch (Throwable t)
        {
          // Failures other than IOException are ignored so the next default class is tried; an
          // IOException stops the search at once.
          if (t instanceof IOException)
            throw new IOException("Error initializing SSL: "+t.getMessage());
        }
      }
      // Reached only when every default class failed without an IOException.
      throw new IOException("Could not find JSSE/SSLite and no standalone SSLFactory specified, "+
                            "a JSSE implementation or SSLite is needed for SSL to operate");
    }
  }

  public SslServerConfig(Node node, URL codesource)
  throws InstantiationException
  {
    String provider = XMLUtils.getAttribute(node, "provider");

    // This provider name is used only when no factory is configured, and then it is stored as the
    // provider property.
    if (provider == null)
      provider = "com.sun.net.ssl.internal.ssl.Provider";

    String factory =             XMLUtils.getAttribute(node, "factory");
    String keystorePassword =    XMLUtils.getAttribute(node, "keystore-password");
    keystorePath =               XMLUtils.getAttribute(node, "keystore");
    String needsClientAuth =     XMLUtils.getAttribute(node, "needs-client-auth");

    Properties props         = new Properties();
    Properties serverSecrets = new Properties();

    if (needsClientAuth != null)
      props.put("needs-client-auth", needsClientAuth);

    if (keystorePassword != null)
      props.put("keyStore.password", keystorePassword);

    NodeList children = node.getChildNodes();

    // Child elements are read after the attributes, so a factory, needs-client-auth or
    // keystore-password child overrides the attribute of the same name, and a later duplicate
    // child overrides an earlier one.
    if (children != null)
      for (int i = 0; i < children.getLength(); ++i)
      {
        Node child = children.item(i);
        String nodeName = child.getNodeName();

        if (nodeName.equals("factory"))
          factory = XMLUtils.getStringValue(child);
        else if (nodeName.equals("needs-client-auth"))
          props.put("needs-client-auth",XMLUtils.getStringValue(child));
        else if (nodeName.equals("keystore-password"))
          props.put("keyStore.password",XMLUtils.getStringValue(child));
        else if (nodeName.equals("property"))
        {
          String k = XMLUtils.getAttribute(child, "name");
          String v = XMLUtils.getAttribute(child, "value");
          // Property elements lacking a name or value are skipped; peer-secret elements below
          // follow the same rule.
          if (k != null && v != null)
            props.put(k, v);
        }
        else if (nodeName.equals("peer-secret"))
        {
          String k = XMLUtils.getAttribute(child, "name");
          String v = XMLUtils.getAttribute(child, "value");
          if (k != null && v != null)
            serverSecrets.put(k, v);
        }
      }

    // With no factory given, the JSSE-based factory is chosen and the provider name goes into the
    // properties, so writeXml later writes it as a property child.
    if (factory == null)
    {
      //
      // we'll go find one we know about.
      //
      props.put("provider",provider);
      factory = "com.dorbevel.ssl.JSSESSLServerSocketFactory";
    }

    sslProperties    = props;
    peerSecrets      = serverSecrets;

    if (keystorePath != null)
    {
      try
      {
        // The keystore path is resolved against the codesource URL and its bytes are loaded once
        // here; a bad path or a read error aborts construction with an InstantiationException.
        keystoreBytes = IOUtils.readUrlBytes(ClassPathUtils.resolveUrl(codesource, keystorePath));
      }
      catch (MalformedURLException m)
      {
        throw new InstantiationException("Bad keystore path: "+keystorePath);
      }
      catch (IOException io)
      {
        throw new InstantiationException("Unable to load keystore file: "+io.getMessage());
      }
    }

    factoryClass = factory;
  }
}
