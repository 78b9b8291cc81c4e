/*
 * Connection-factory settings for a topic that add a numeric id from the id attribute, written
 * back as a topic-connection-factory element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class TopicConnectionFactoryConfig extends ConnectionFactoryConfig
{
  private long id;

  public TopicConnectionFactoryConfig(Node xml)
    throws InstantiationException
  {
    super(xml);
    String s = XMLUtils.getAttributeValue(xml, "id");

    if (s != null)
    {
      try
      {
        // Parsed as an int, so ids beyond the int range are rejected even though the field is a
        // long.
        id = Integer.parseInt(s);
      }
      catch (NumberFormatException e)
      {
        // Unlike a bad port, which is ignored, a bad id fails construction.
        throw new InstantiationException("Illegal 'id' attribute value in topic-connection-factory tag (must be numerical): " + s);
      }
    }
    else
    {
      // Without an id attribute, a random id from 0 to Integer.MAX_VALUE - 1 is chosen.
      id = (int) (Math.random() * Integer.MAX_VALUE);
    }
  }

  public void writeTo(PrintWriter out, String indent)
    throws IOException
  {
    out.print(indent + "<topic-connection-factory");
    if (host != null)
    {
      out.print(" address=\"" + XMLUtils.escapeXml(host) + "\"");
    }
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

  public long getId()
  {
    return id;
  }
}
