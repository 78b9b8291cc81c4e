/*
 * Holds the settings of a topic connection factory, read from an XML element by the superclass,
 * plus a numeric id, and writes them back as a topic-connection-factory element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class TopicConnectionFactoryConfig
  extends AbstractServerConfig2
{
  private long id;

  public long getId()
  {
    return this.id;
  }

  /**
   * A numeric id attribute is parsed as an int, and a non-numeric one raises
   * InstantiationException. A missing attribute gets a random value from 0 up to just below
   * Integer.MAX_VALUE.
   */
  public TopicConnectionFactoryConfig(Node node)
    throws InstantiationException
  {
    super(node);

    String str = XMLUtils.getAttribute(node, "id");

    if (str != null)
    {
      try {
        this.id = Integer.parseInt(str);
      }
      catch (NumberFormatException e) {
        throw new InstantiationException(new StringBuffer().append("Illegal 'id' attribute value in topic-connection-factory tag (must be numerical): ").append(str).toString());
      }
    }
    else
    {
      this.id = ((int)(Math.random() * 2147483647.0D));
    }
  }

  /**
   * Optional attributes are written escaped and only when not null, and the port is always
   * written. The name field goes out as xa-location, and the id is not written, so re-reading this
   * element assigns a new random id.
   */
  public void writeXml(PrintWriter writer, String indent)
    throws IOException
  {
    writer.print(new StringBuffer().append(indent).append("<topic-connection-factory").toString());

    if (this.host != null)
    {
      writer.print(new StringBuffer().append(" address=\"").append(XMLUtils.escape(this.host)).append("\"").toString());
    }

    writer.print(new StringBuffer().append(" port=\"").append(this.port).append("\"").toString());

    if (this.location != null)
    {
      writer.print(new StringBuffer().append(" location=\"").append(XMLUtils.escape(this.location)).append("\"").toString());
    }
    if (this.name != null)
    {
      writer.print(new StringBuffer().append(" xa-location=\"").append(XMLUtils.escape(this.name)).append("\"").toString());
    }
    if (this.cmtLocation != null)
    {
      writer.print(new StringBuffer().append(" cmt-location=\"").append(XMLUtils.escape(this.cmtLocation)).append("\"").toString());
    }
    if (this.clientId != null)
    {
      writer.print(new StringBuffer().append(" client-id=\"").append(XMLUtils.escape(this.clientId)).append("\"").toString());
    }
    writer.println(" />");
  }
}
