/*
 * Security role reference read from an XML element and written back as a security-role-ref
 * element, holding a role name, a description and a role link.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityRoleRef extends AbstractDescribable implements XmlWritable 
{
  protected String roleLink;

  public SecurityRoleRef()
  {
  }

  /**
   * Each element child is applied in document order, so a repeated tag leaves its last value.
   * Nodes that XMLUtils marks ignorable are skipped, and any other tag aborts with an
   * InstantiationException naming it.
   */
  public SecurityRoleRef(Node node)
       throws InstantiationException
  {
    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) 
    {
      Node childNode = nodeList.item(i);
      String nodeName = childNode.getNodeName();
      if (XMLUtils.isIgnorableNode(nodeName))
        continue;

      String nodeValue = XMLUtils.getStringValue(childNode);
      if (nodeName.equals("description"))
      {
        setDescription(nodeValue);
      }
      else if (nodeName.equals("role-name"))
      {
        setClassName(nodeValue);
      }
      else if (nodeName.equals("role-link"))
      {
        roleLink = nodeValue;
      }
      else
        throw new InstantiationException("Illegal security-role-ref subtag: '"+nodeName+"'");
    }
  }

  /**
   * Writes role-name from getName3, then description and role-link, each escaped and one tab
   * deeper than indent; a null value omits its element.
   */
  public void writeXml(PrintWriter pw, String indent)
  {
    pw.println(indent + "<security-role-ref>");
    if (getName3() != null)
      pw.println(indent + "\t<role-name>" + XMLUtils.escape(getName3()) + "</role-name>");

    if (getDescription() != null)
      pw.println(indent + "\t<description>" + XMLUtils.escape(getDescription()) + "</description>");

    if (roleLink != null)
      pw.println(indent + "\t<role-link>" + XMLUtils.escape(roleLink) + "</role-link>");

    pw.println(indent + "</security-role-ref>");
  }

  public String getRoleLink() 
  {
    return roleLink;
  }

  public void setRoleLink(String roleLink) 
  {
    this.roleLink = roleLink;
  }
}
