/*
 * Reads one server entry's connection settings from the attributes of a DOM node, once, in the
 * constructor, and exposes them through getters, while subclasses supply the name and the XML
 * output. The port is the only derived value: the constructor stores the parsed attribute or
 * leaves -1, and getPort substitutes a default only when a host is set.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class AbstractServerConfig2
    implements XmlWritable
{
    protected String location;
    protected String name;
    protected String cmtLocation;
    protected String host;
    /**
     * -1 marks an unconfigured port; it stays when the attribute is missing or not a valid
     * integer, because the parse error is swallowed.
     */
    protected int port = -1;
    protected String username;
    protected String password;
    protected String clientId;

    public String getLocation()
    {
        return location;
    }

    public String getCmtLocation()
    {
        return cmtLocation;
    }

    public String getClientId()
    {
        return clientId;
    }

    public AbstractServerConfig2(Node node)
    {
        host = XMLUtils.getAttribute(node, "host");

        String port_str = XMLUtils.getAttribute(node, "port");

        if (port_str != null)
        {
            try
            {
                port = Integer.parseInt(port_str);
            }
            catch (NumberFormatException e)
            {
            }
        }

        username = XMLUtils.getAttribute(node, "username");
        password = XMLUtils.getAttribute(node, "password");
        location = XMLUtils.getAttribute(node, "location");
        cmtLocation = XMLUtils.getAttribute(node, "cmt-location");
        clientId = XMLUtils.getAttribute(node, "client-id");
    }

    public String getPassword()
    {
        return password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getHost()
    {
        return host;
    }

    public String getName()
    {
        return name;
    }

    public abstract void writeXml(PrintWriter pw, String indent)
        throws IOException;

    /**
     * With a host, any port below 1 becomes 9127, so -1 or 0 yield 9127 while 8080 stays 8080;
     * without a host the raw value, possibly -1, is returned unchanged.
     */
    public int getPort()
    {
        if (host != null)
        {
            if (port < 1)
            {
                return 9127;
            }
            return port;
        }
        else
        {
            return port;
        }
    }

    public void setPort(int port)
    {
        this.port = port;
    }
}
