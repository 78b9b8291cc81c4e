/*
 * Holds the small and large icon names of a deployment descriptor icon element. The DOM
 * constructor fills them, and writeXml writes an icon element containing only the names that are
 * set.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.NodeList;

/**
 * Small and large icon entry of a deployment descriptor.
 */

public class IconDescriptor
extends AbstractDescribable
implements XmlWritable
{
  protected String smallIconName;
  protected String largeIconName;


  public void writeXml(PrintWriter out, String prefix)
  {
    out.println(prefix + "<icon>");

    if (smallIconName != null)
      out.println(prefix + "\t<small-icon>" + XMLUtils.escapeXml(smallIconName) + "</small-icon>");

    if (largeIconName != null)
      out.println(prefix + "\t<large-icon>" + XMLUtils.escapeXml(largeIconName) + "</large-icon>");

    out.println(prefix + "</icon>");
  }


  /**
   * Children other than small-icon and large-icon are skipped. A missing child leaves its field
   * null, and a repeated one keeps the last value read.
   */
  public IconDescriptor(org.w3c.dom.Node loc)
  {
    NodeList nl = loc.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++)
    {
      org.w3c.dom.Node nd = nl.item(i);
      String name = nd.getNodeName();

      if (name.equals("small-icon"))
        smallIconName = XMLUtils.getStringValue(nl.item(i));
      else if (name.equals("large-icon"))
        largeIconName = XMLUtils.getStringValue(nl.item(i));
    }
  }

}
