/*
 * Configuration of a queue connection factory, read from a node or given a queue location and
 * written back as a queue-connection-factory element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class QueueFactoryConfig extends ConnectionFactoryConfig
{
  /**
   * Optional attributes appear only when non-null, and username and password are never written.
   * The raw port field is always written, so host "h" and location "q" give
   * <queue-connection-factory host="h" port="-1" location="q" />.
   */
  public void writeXml(PrintWriter out, String prefix) throws IOException
  {
    out.print(prefix + "<queue-connection-factory");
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

  public QueueFactoryConfig(Node node)
  {
    super(node);
  }

  public QueueFactoryConfig(String queueLocation)
  {
    super(queueLocation);
  }
}
