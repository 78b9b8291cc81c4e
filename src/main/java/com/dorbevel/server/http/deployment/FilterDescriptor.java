/*
 * Describes a filter entry of a web deployment descriptor: the DOM constructor reads a filter
 * element's children into the inherited component fields, and writeXml prints them back as a
 * filter element. Name and class are required when parsing; on output each optional part is
 * written only if set.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FilterDescriptor extends WebComponentDescriptor implements XmlWritable
{
  /**
   * Children are written in a fixed order: icon, filter-name, display-name, description,
   * filter-class, then init parameters, each one tab deeper than the enclosing tag and with text
   * escaped.
   */
  public void writeXml(PrintWriter pw, String indent)
  {
    pw.println(new StringBuffer().append(indent).append("<filter>").toString());

    if (getIcon() != null) {
      getIcon().writeXml(pw, new StringBuffer().append(indent).append('\t').toString());
    }

    if (getName() != null) {
      pw.println(new StringBuffer().append(indent).append("\t<filter-name>").append(XMLUtils.escapeXml(getName())).append("</filter-name>").toString());
    }
    if (getDeploymentName() != null) {
      pw.println(new StringBuffer().append(indent).append("\t<display-name>").append(XMLUtils.escapeXml(getDeploymentName())).append("</display-name>").toString());
    }

    if (getDescription() != null) {
      pw.println(new StringBuffer().append(indent).append("\t<description>").append(XMLUtils.escapeXml(getDescription())).append("</description>").toString());
    }

    if (getClassName() != null) {
      pw.println(new StringBuffer().append(indent).append("\t<filter-class>").append(XMLUtils.escapeXml(getClassName())).append("</filter-class>").toString());
    }

    writeInitParameters(pw, new StringBuffer().append(indent).append('\t').toString());

    pw.println(new StringBuffer().append(indent).append("</filter>").toString());
  }

  public String toString()
  {
    // May be null for a descriptor made with the no-argument constructor and never named.
    return getName();
  }

  public FilterDescriptor()
  {
  }

  public FilterDescriptor(Node domElement)
    throws InstantiationException
  {
    NodeList children = domElement.getChildNodes();

    if (children != null)
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);

        String nodeName = child.getNodeName();

        // Comment nodes are skipped; any node name not listed below makes the whole filter fail
        // with an InstantiationException naming that node.
        if (XMLUtils.isCommentName(nodeName))
          continue;
        if (nodeName.equals("icon"))
          setIcon(new IconDescriptor(child));
        else if (nodeName.equals("filter-name"))
          setName(XMLUtils.getStringValue(child));
        else if (nodeName.equals("display-name"))
          setPath(XMLUtils.getStringValue(child));
        else if (nodeName.equals("description"))
          setDescription(XMLUtils.getStringValue(child));
        else if (nodeName.equals("filter-class"))
          setClassName(XMLUtils.getStringValue(child));
        else if (nodeName.equals("init-param"))
          addInitParameter(new WebComponentParameter(child));
        else {
          throw new InstantiationException(
            new StringBuffer().append("Unknown filter subtag: ").append(nodeName).toString());
        }
      }
    // Checked after all children, so the subtags may come in any order; an empty filter-class
    // counts as missing, while an empty filter-name is accepted.
    if (getName() == null)
      throw new InstantiationException("filter tag with missing filter-name subtag");
    if ((getClassName() == null) || (getClassName().equals(""))) {
      throw new InstantiationException(
        new StringBuffer().append("filter tag (").append(getName()).append(") with missing filter-class subtag").toString());
    }
  }
}
