/*
 * Writes a queue connection factory configuration, read from an XML node by the superclass, as one
 * self-closing queue-connection-factory element. The port attribute is always written; every other
 * attribute appears only when its value is non-null, with the value XML-escaped.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class QueueConnectionFactoryDescriptor
    extends AbstractServerConfig2
{
  public QueueConnectionFactoryDescriptor (Node xpath)
  {
    super (xpath);
  }

  public void writeXml (PrintWriter wr, String prefix)
    throws IOException
  {
    wr.print (prefix + "<queue-connection-factory");
    if (host != null)
      wr.print (" address=\"" + XMLUtils.escape (host) + "\"");
    wr.print (" port=\"" + port + "\"");
    if (location != null)
      wr.print (" location=\"" + XMLUtils.escape (location) + "\"");
    // The name field is written under the xa-location attribute.
    if (name != null)
      wr.print (" xa-location=\"" + XMLUtils.escape (name) + "\"");
    if (cmtLocation != null)
      wr.print (" cmt-location=\"" + XMLUtils.escape (cmtLocation) + "\"");
    if (clientId != null)
      wr.print (" client-id=\"" + XMLUtils.escape (clientId) + "\"");

    wr.println (" />");
  }
}
