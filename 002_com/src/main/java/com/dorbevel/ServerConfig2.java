/*
 * Describes one <server> element on the client side: the constructor validates and resolves its
 * attributes, and writeXml prints them back as a single self-closing tag.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Node;

public class ServerConfig2
    implements XmlWritable
{
    protected InetAddress address;
    protected int port;
    protected String username;
    protected String password;
    protected String location;
    protected String httpPath;
    protected boolean secure;

    public ServerConfig2(Node node)
        throws InstantiationException
    {
        username = XMLUtils.getAttribute(node, "username");
        password = XMLUtils.getAttribute(node, "password");
        httpPath = XMLUtils.getAttribute(node, "http-path");
        secure = "true".equalsIgnoreCase(XMLUtils.getAttribute(node, "secure"));

        String host = XMLUtils.getAttribute(node, "host");

        // host is the one required attribute; it is resolved to an InetAddress at load time, so an
        // unknown name fails construction rather than first use.
        if (host == null)
        {
            throw new InstantiationException("No host attribute set for <server> tag");
        }

        try
        {
            address = InetAddress.getByName(host);
        }
        catch (UnknownHostException e)
        {
            throw new InstantiationException("Unknown Host in server tag: " + host);
        }

        String portStr = XMLUtils.getAttribute(node, "port");

        // 23791 is the default and is kept when port is absent or not a valid integer.
        port = 23791;

        if (portStr != null)
        {
            try
            {
                port = Integer.parseInt(portStr);
            }
            catch (NumberFormatException e)
            {
            }
        }

    }

    public void writeXml(PrintWriter pw, String indent)
    {
        pw.print(indent + "<server");

        if (username != null)
            pw.print(" username=\"" + XMLUtils.escape(username) + "\"");

        if (password != null)
            pw.print(" password=\"" + XMLUtils.escape(password) + "\"");

        // The host is written from the resolved address through getHostName, which can differ from
        // the configured text, for example an IP literal coming back as a host name.
        if (address != null)
            pw.print(" host=\"" + XMLUtils.escape(address.getHostName()) + "\"");

        // port is always written, so the default appears explicitly in the output.
        pw.print(" port=\"" + port + "\"");

        if (httpPath != null)
        {
            pw.print(" http-path=\"" + XMLUtils.escape(httpPath) + "\"");

            // secure is written only together with http-path; without a path it is left out even
            // when set.
            if (secure)
                pw.print(" secure=\"true\"");
        }

        pw.println(" />");
    }
}
