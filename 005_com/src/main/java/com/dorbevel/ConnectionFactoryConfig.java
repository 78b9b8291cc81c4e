/*
 * Reads the shared connection-factory settings from the attributes of an XML element and keeps
 * them for subclasses, which write the element back out through writeTo. Absent attributes stay
 * null.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class ConnectionFactoryConfig implements TextPageWriter
{
  protected String location;

  protected String xaLocation;

  protected String cmtLocation;

  protected String host;

  /**
   * -1 means no usable port attribute was given; see getPort.
   */
  protected int port = -1;

  protected String username;

  protected String password;

  protected String clientId;

  public ConnectionFactoryConfig(Node xml)
  {
    host = XMLUtils.getAttributeValue(xml, "host");

    String s = XMLUtils.getAttributeValue(xml, "port");
    if (s != null)
    {
      try
      {
        // A non-numeric port is ignored and leaves port at -1.
        port = Integer.parseInt(s);
      }
      catch (NumberFormatException e)
      {
      }
    }
    username = XMLUtils.getAttributeValue(xml, "username");
    password = XMLUtils.getAttributeValue(xml, "password");
    location = XMLUtils.getAttributeValue(xml, "location");
    cmtLocation = XMLUtils.getAttributeValue(xml, "cmt-location");
    clientId = XMLUtils.getAttributeValue(xml, "client-id");
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    // Without a host the raw value, possibly -1, is returned; with a host any value below 1
    // becomes 9127, so port="0" gives 9127.
    if (host == null)
    {
      return port;
    }
    else
    {
      return port < 1 ? 9127 : port;
    }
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

  public String getClientId()
  {
    return clientId;
  }

  public abstract void writeTo(PrintWriter out, String indent)
    throws IOException;
}
