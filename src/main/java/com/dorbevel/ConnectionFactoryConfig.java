/*
 * Holds the connection settings of a factory: host, port, credentials, client id and the plain, XA
 * and CMT locations. They come either from attributes of an XML node or from a single location
 * string. Subclasses write them back as XML through writeXml. Port is -1 until set, and getPort
 * then supplies a default when a host is present.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class ConnectionFactoryConfig implements XmlWritable
{
  protected String location;
  protected String xaLocation;
  protected String cmtLocation;
  protected String host;
  protected int port;
  protected String username;
  protected String password;
  protected String clientId;

  public String getHost()
  {
    return host;
  }

  /**
   * With a host, a port below 1 yields 9127; for example host "x" with no port attribute gives
   * 9127. Without a host the raw value, possibly -1, is returned.
   */
  public int getPort()
  {
    if (host != null)
      return port < 1 ? 9127 : port;
    else
      return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public String getLocation()
  {
    return location;
  }

  public String getCmtLocation()
  {
    return cmtLocation;
  }

  public String getXaLocation()
  {
    return xaLocation;
  }

  public String getClientId()
  {
    return clientId;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setCmtLocation(String cmtLocation)
  {
    this.cmtLocation = cmtLocation;
  }

  public void setXaLocation(String xaLocation)
  {
    this.xaLocation = xaLocation;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public abstract void writeXml(PrintWriter out, String prefix)
      throws IOException;

  /**
   * Marks the port as unset; both constructors call it first.
   */
  private final void resetPort()
  {
    port = -1;
  }

  public ConnectionFactoryConfig(Node node)
  {
    resetPort();

    host = XMLUtils.getAttribute(node, "host");
    // A missing or non-numeric port attribute leaves the port at -1.
    String port = XMLUtils.getAttribute(node, "port");
    if (port != null)
    {
      try
      {
        this.port = Integer.parseInt(port);
      }
      catch (NumberFormatException ignore)
      {
      }
    }

    // Attributes absent from the node leave their fields null.
    username = XMLUtils.getAttribute(node, "username");
    password = XMLUtils.getAttribute(node, "password");
    location = XMLUtils.getAttribute(node, "location");
    xaLocation = XMLUtils.getAttribute(node, "xa-location");
    cmtLocation = XMLUtils.getAttribute(node, "cmt-location");
    clientId = XMLUtils.getAttribute(node, "client-id");
  }

  /**
   * Only the location is set here; every other field stays null and the port stays -1.
   */
  public ConnectionFactoryConfig(String location)
  {
    resetPort();

    this.location = location;
  }
}
