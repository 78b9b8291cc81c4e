/*
 * Holds one security-role-ref entry: a role name, an optional description and a role link. They
 * are filled through setters or by parsing the children of a DOM node, and written back out as a
 * security-role-ref element. Parsing skips comment nodes, rejects unknown child tags and requires
 * no particular child.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityRoleReference
extends AbstractDescribable
implements XmlWritable
{

  /**
   * Writes role-name before description whatever order they were parsed in; each part that is null
   * is left out, so a bare reference writes only the empty wrapper tags.
   */
  public void writeXml(PrintWriter writer, String indent)
  {
    writer.println(indent + "<security-role-ref>");
    if (getName() != null)
      writer.println(indent + "\t<role-name>" +
        XMLUtils.escapeXml(getName()) + "</role-name>");
    if (getDescription() != null)
      writer.println(indent + "\t<description>" +
        XMLUtils.escapeXml(getDescription()) + "</description>");
    if (null != link)
      writer.println(indent + "\t<role-link>" +
        XMLUtils.escapeXml(link) + "</role-link>");
    writer.println(indent + "</security-role-ref>");
  }

  protected String	link;

  public String getLink()
  {
    return link;
  }

  public void setLink(String newLink)
  {
    this.link = newLink;
  }

  public SecurityRoleReference()
  {}

  public SecurityRoleReference(Node nd)
  throws InstantiationException
  {
    NodeList nl = nd.getChildNodes();
    // A repeated subtag overwrites the earlier value, because each match just assigns the field.
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node    node = nl.item(i);
      String  nm = node.getNodeName();

      if (XMLUtils.isCommentName(nm))
        continue;

      String value = XMLUtils.getStringValue(node);
      if (nm.equals("description"))
      {
        setDescription(value);
      }
      else
      if (nm.equals("role-name"))
      {
        setName(value);
      }
      else
      if (nm.equals("role-link"))
      {
        link = value;
      }
      else
        throw new InstantiationException
          ("Illegal security-role-ref subtag: '" + nm + '\'');
    }
  }
}
