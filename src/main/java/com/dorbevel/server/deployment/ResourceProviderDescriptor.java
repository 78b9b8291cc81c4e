/*
 * Describes a resource provider: a class name, an optional name, a description and string
 * properties. The DOM constructor reads the name and class attributes and the property and
 * description children, and writeXml writes the same form back. When no name is set the class name
 * stands in for it.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * A Resource Provider.
 * 
 */
public class ResourceProviderDescriptor
    extends AbstractDescribable
    implements XmlWritable
{
  /**
   * Falls back to the class name, so name absent with class "a.B" gives "a.B".
   */
  public String getName()
  {
    return (super.getName() == null) ? getClassName() : super.getName();
  }

  public String getClassName()
  {
    // An unset class name reads as the empty string, so writeXml then writes class="".
    return (className == null) ? "" : className;
  }

  public Map getProperties() {
      return properties;
  }

  public void writeXml(PrintWriter out, String prefix) throws IOException
  {
    out.print(prefix + "<resource-provider");

    if (getName() != null)
      out.print(" name=\"" + XMLUtils.escapeXml(getName()) + '"');
    out.print(" class=\"" + XMLUtils.escapeXml(getClassName()) + "\"");
    out.println(">");
    
    if (getDescription() != null)
      out.println(prefix + "\t<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
    if (properties != null)
      XMLUtils.writeAttributeMap(properties, "property", out, "name", "value", prefix + '\t');
        
    out.println(prefix + "</resource-provider>");
  }

  
  public ResourceProviderDescriptor()
  {}

  /**
   * Each property needs both name and value attributes, and any child other than a comment,
   * property or description aborts parsing.
   */
  public ResourceProviderDescriptor(org.w3c.dom.Node loc)
      throws InstantiationException
  {
    setName(XMLUtils.getAttribute(loc, "name"));
    className = XMLUtils.getAttribute(loc, "class");

    NodeList nl= loc.getChildNodes();

    if (nl == null)
      return;

    for (int i = 0; i < nl.getLength(); ++i)
    {
      org.w3c.dom.Node nd = nl.item(i);
      String name = nd.getNodeName();

      if (XMLUtils.isCommentName(name))
        continue; // ignore 

      if (name.equals("property")) {
        String iname = XMLUtils.getAttribute(nd, "name");
        String ivalue = XMLUtils.getAttribute(nd, "value");

        if (iname == null)
          throw new InstantiationException("property tag with missing name attribute");
        if (ivalue == null)
          throw new InstantiationException("property tag with missing value attribute");

        // The map is created only on the first property, so a provider without properties keeps it
        // null and writeXml writes no property elements.
        if (properties == null)
          properties = new HashMap();
        // A repeated property name replaces the earlier value.
        properties.put(iname, ivalue);
      } else if (name.equals("description")) {
        setDescription(XMLUtils.getStringValue(nd));
      } else {
        throw new InstantiationException("Unknown property subtag: " + name);
      }
    }
  }

  private String className;
  private Map properties;
}
