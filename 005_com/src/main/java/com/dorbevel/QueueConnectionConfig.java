/*
 * Connection-factory settings for a queue, written back as a self-closing queue-connection-factory
 * element whose attribute values are XML-escaped.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class QueueConnectionConfig extends ConnectionFactoryConfig
{
  public QueueConnectionConfig(Node xml)
  {
    super(xml);
  }

  public void writeTo(PrintWriter out, String indent)
    throws IOException
  {
    out.print(indent + "<queue-connection-factory");
    if (host != null)
    {
      // The host read from the host attribute is written under the name address.
      out.print(" address=\"" + XMLUtils.escapeXml(host) + "\"");
    }

    // Writes the raw field, so an unset port appears as -1 rather than the default that getPort
    // gives.
    out.print(" port=\"" + port + "\"");

    if (location != null)
    {
      out.print(" location=\"" + XMLUtils.escapeXml(location) + "\"");
    }
    if (xaLocation != null)
    {
      out.print(" xa-location=\"" + XMLUtils.escapeXml(xaLocation) + "\"");
    }
    if (cmtLocation != null)
    {
      out.print(" cmt-location=\"" + XMLUtils.escapeXml(cmtLocation) + "\"");
    }
    if (clientId != null)
    {
      out.print(" client-id=\"" + XMLUtils.escapeXml(clientId) + "\"");
    }

    out.println(" />");
  }
}
