/*
 * Holds the class name of the transient name server from the class attribute of a
 * transient-name-server element. A built-in class name is used when the attribute is absent. When
 * writing, the attribute is left out if it equals that default, so parsing the output yields the
 * same name.
 */
package com.dorbevel.server.corba.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class TransientNameServerConfig
  extends AbstractDescribable
  implements XmlWritable
{
  public void writeXml(PrintWriter w, String indentString) throws IOException
  {
    w.print(indentString + "<transient-name-server");

    if (getName() != null)
    {
      // For example, a custom class name is written as class="...", and the default yields a bare
      // element.
      if (!getName().equals("com.sun.corba.se.internal.CosNaming.TransientNameServer"))
        w.print(" class=\"" + XMLUtils.escapeXml(getName()) + '"');
    }

    w.println(" />");
  }

  public TransientNameServerConfig(Node node)
    throws InstantiationException
  {
    String className = XMLUtils.getAttribute(node, "class");

    if (className == null)
      className = "com.sun.corba.se.internal.CosNaming.TransientNameServer";
    setName(className);
  }
}
