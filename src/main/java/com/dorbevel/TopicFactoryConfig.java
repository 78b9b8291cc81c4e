/*
 * Configuration of a topic connection factory, read from a node or given a topic location and
 * written as a topic-connection-factory element. It adds a numeric id read from the node's "id"
 * attribute, which writeXml does not emit.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class TopicFactoryConfig extends ConnectionFactoryConfig
{
  private long id;

  /**
   * The attributes follow the queue variant: optional ones only when non-null, the port always in
   * its raw form, and no id, username or password.
   */
  public void writeXml(PrintWriter out, String prefix) throws IOException
  {
    out.print(prefix + "<topic-connection-factory");
    if (host != null)
      out.print(" host=\"" + XMLUtils.escapeXml(host) + '"');
    out.print(" port=\"" + port + '"');
    if (location != null)
      out.print(" location=\"" + XMLUtils.escapeXml(location) + '"');
    if (xaLocation != null)
      out.print(" xa-location=\"" + XMLUtils.escapeXml(xaLocation) + '"');
    if (cmtLocation != null)
      out.print(" cmt-location=\"" + XMLUtils.escapeXml(cmtLocation) + '"');
    if (clientId != null)
      out.print(" client-id=\"" + XMLUtils.escapeXml(clientId) + '"');
    out.println(" />");
  }

  public long getId()
  {
    return id;
  }

  public void setId(long id)
  {
    this.id = id;
  }

  public TopicFactoryConfig(Node node) throws InstantiationException
  {
    super(node);

    // The attribute is parsed as an int, so values beyond int range are rejected even though the
    // field is a long.
    String attr = XMLUtils.getAttribute(node, "id");
    // With no attribute the id is a random value from 0 up to Integer.MAX_VALUE - 1, so two reads
    // of the same node can differ.
    if (attr != null)
    {
      try
      {
        this.id = Integer.parseInt(attr);
      }
      catch (NumberFormatException ignore)
      {
        throw new InstantiationException(
            "Illegal 'id' attribute value in topic-connection-factory tag (must be numerical): "
                + attr);
      }
    }
    else
      id = (int) (Math.random() * Integer.MAX_VALUE);
  }

  /**
   * The id stays 0 until setId is called.
   */
  public TopicFactoryConfig(String topicLocation)
  {
    super(topicLocation);
  }
}
