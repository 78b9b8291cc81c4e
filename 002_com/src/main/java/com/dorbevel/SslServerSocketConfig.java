/*
 * Builds SSL server sockets from an XML ssl-config element and can write that element back out.
 * The constructor reads attributes and child elements into a property set and a table of peer
 * secrets. It loads the keystore file into memory and settles on a factory class name.
 * createServerSocket3 then loads that factory through the caller's class loader and hands it the
 * stored port settings, properties, secrets and keystore bytes. writeXml writes the factory,
 * keystore path and properties back as attributes and property children.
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
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SslServerSocketConfig implements XmlWritable
{
  /**
   * Name-to-value pairs read from peer-secret children and passed to the factory as they are.
   */
  protected Properties peerSecrets;
  protected Properties sslProperties;
  protected String factoryName;
  protected String keystorePath;
  /**
   * The whole keystore file, read once at construction, or null when no keystore is set.
   */
  protected byte keystoreBytes[];
  private static String defaultFactoryNames[] = {
    "com.dorbevel.ssl.JSSESSLServerSocketFactory"
  };

  /**
   * The factory is created reflectively on each call, so one configuration can produce several
   * sockets. Any failure with a named factory, including an IOException from the factory itself,
   * comes back as a single IOException that carries the class name.
   */
  public ServerSocket createServerSocket3(ClassLoader classLoader, InetAddress address, int port, int backlog)
    throws IOException
  {
    SSLServerSocketFactory factory = null;
    Class t = null;
    if(factoryName != null) {
      try {
        t = Class.forName(getFactoryName(), true, classLoader);
        factory = (SSLServerSocketFactory)t.newInstance();
        return factory.createServerSocket(port, backlog, address, getSslProperties(), peerSecrets, keystoreBytes);
      }
      catch(Throwable e) {
        throw new IOException("Unable to intialize SSLServerSocketFactory '" + getFactoryName() + "': " + e.getMessage());
      }
    }
    // Tried in order. An IOException stops the search at once, while any other failure, such as a
    // missing class, moves on to the next name.
    for(int i = 0; i < defaultFactoryNames.length; i++) {
      try {
        t = Class.forName(defaultFactoryNames[i], true, classLoader);
        factory = (SSLServerSocketFactory)t.newInstance();
        return factory.createServerSocket(port, backlog, address, sslProperties, peerSecrets, keystoreBytes);
      }
      catch(Throwable e) {
        // any failure other than an I/O error moves on to the next known factory
        if(e instanceof IOException) {
          throw new IOException("Error initializing SSL: " + e.getMessage());
        }
      }
    }
    throw new IOException("Could not find JSSE/SSLite and no standalone SSLFactory specified,"
      + " a JSSE implementation or SSLite is needed for SSL to operate");
  }

  public SslServerSocketConfig(Node node, URL contextURL)
    throws InstantiationException
  {
    String provider = XMLUtils.getAttributeValue(node, "provider");
    // Used only when no factory is named anywhere, as a "provider" entry for the default factory.
    if(provider == null) {
      provider = "com.sun.net.ssl.internal.ssl.Provider";
    }
    String factoryName2 = XMLUtils.getAttributeValue(node, "factory");
    String keystorePassword = XMLUtils.getAttributeValue(node, "keystore-password");
    keystorePath = XMLUtils.getAttributeValue(node, "keystore");
    String needClientAuth = XMLUtils.getAttributeValue(node, "needs-client-auth");
    Properties properties = new Properties();
    Properties peers = new Properties();
    if(needClientAuth != null) {
      properties.put("needs-client-auth", needClientAuth);
    }
    if(keystorePassword != null) {
      properties.put("keyStore.password", keystorePassword);
    }
    // Child elements are applied after the attributes, so a child factory, needs-client-auth or
    // keystore-password element replaces the matching attribute. A repeated child keeps its last
    // value.
    NodeList nodes = node.getChildNodes();
    if(nodes != null)
      for(int i = 0; i < nodes.getLength(); i++) {
        Node node2 = nodes.item(i);
        String name = node2.getNodeName();
        if(name.equals("factory")) {
          factoryName2 = XMLUtils.getStringValue(node2);
        }
        else if(name.equals("needs-client-auth")) {
          properties.put("needs-client-auth", XMLUtils.getStringValue(node2));
        }
        else if(name.equals("keystore-password")) {
          properties.put("keyStore.password", XMLUtils.getStringValue(node2));
        }
        else if(name.equals("property")) {
          String key = XMLUtils.getAttributeValue(node2, "name");
          String value = XMLUtils.getAttributeValue(node2, "value");
          // A property or peer-secret element that lacks either its name or its value is skipped
          // without any error.
          if(key != null && value != null) {
            properties.put(key, value);
          }
        }
        else if(name.equals("peer-secret")) {
          String key = XMLUtils.getAttributeValue(node2, "name");
          String value = XMLUtils.getAttributeValue(node2, "value");
          if(key != null && value != null) {
            peers.put(key, value);
          }
        }
      }
    // This constructor never leaves factoryName null, because it falls back to the built-in
    // factory here.
    if(factoryName2 == null) {
      properties.put("provider", provider);
      factoryName2 = "com.dorbevel.ssl.JSSESSLServerSocketFactory";
    }
    sslProperties = properties;
    peerSecrets = peers;
    if(keystorePath != null) {
      try {
        // The path is resolved against contextURL, so a relative keystore location is taken from
        // the configuration's own URL.
        keystoreBytes = IOUtils.readBytes(UrlUtil.resolveUrl(contextURL, keystorePath));
      }
      catch(MalformedURLException e) {
        throw new InstantiationException("Bad keystore path: " + keystorePath);
      }
      catch(IOException e) {
        throw new InstantiationException("Unable to load keystore file: " + e.getMessage());
      }
    }
    factoryName = factoryName2;
  }

  public Properties getSslProperties()
  {
    return sslProperties;
  }

  /**
   * The element can be read back by the constructor. The two special keys go out as attributes,
   * and every other property, including an added provider, goes out as a property child element.
   */
  public void writeXml(PrintWriter w, String indent)
  {
    w.write(indent + "<ssl-config");
    if(factoryName != null) {
      w.write(" factory=\"" + XMLUtils.escapeXml(factoryName) + "\"");
    }
    if(keystorePath != null) {
      w.write(" keystore=\"" + XMLUtils.escapeXml(keystorePath) + "\"");
    }
    if(sslProperties != null && sslProperties.containsKey("keyStore.password")) {
      w.write(" keystore-password=\"" + XMLUtils.escapeXml(sslProperties.getProperty("keyStore.password")) + "\"");
    }
    if(sslProperties != null && sslProperties.containsKey("needs-client-auth")) {
      w.write(" needs-client-auth=\"" + XMLUtils.escapeXml(sslProperties.getProperty("needs-client-auth")) + "\"");
    }
    // Copying the properties lets the two keys already written as attributes be removed without
    // changing the stored properties. The copy is a HashMap, so the order of the property children
    // is not fixed.
    Map propertiesCopy = sslProperties == null ? new HashMap() : new HashMap(sslProperties);
    propertiesCopy.remove("keyStore.password");
    propertiesCopy.remove("needs-client-auth");
    // Without remaining properties the element is written in self-closing form.
    if(!propertiesCopy.isEmpty()) {
      w.println(">");
      Set entrySet = propertiesCopy.entrySet();
      for(Iterator i = entrySet.iterator(); i.hasNext(); ) {
        Map.Entry me = (Map.Entry)i.next();
        w.println(indent + "\t<property name=\"" + XMLUtils.escapeXml(me.getKey().toString()) + "\" value=\"" + XMLUtils.escapeXml(me.getValue().toString()) + "\" />");
      }
      w.println(indent + "</ssl-config>");
    }
    else {
      w.println(" />");
    }
  }

  public String getFactoryName()
  {
    return factoryName;
  }
}
