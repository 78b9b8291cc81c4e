/*
 * Holds one tag attribute from a tag library descriptor. It is either read from an attribute
 * element's child nodes or set through its setters. Parsing recognises name, required,
 * rtexprvalue, type and id children and ignores any other node. For required and rtexprvalue, only
 * "yes" or "true", in any case, count as true. writeXml emits the name, escaped, and the two flags
 * as true or false. The type and id values are kept but never written.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagAttribute implements XmlWritable {
  String  name        = null;
  boolean required    = false;
  boolean rtExprValue = false;
  String type=null;
  String tagId=null;

  public TagAttribute() {
  }

  /**
   * Later duplicate children overwrite earlier ones, and an element with no children leaves every
   * field at its default.
   */
  public TagAttribute(Node attributeNode) {
    NodeList nodes = attributeNode.getChildNodes();
    if (nodes != null) {
      for (int i = 0; i < nodes.getLength(); i++) {
        Node n = nodes.item(i);
        String nodeName = n.getNodeName();
        if (nodeName.equals("name"))
          setName(XMLUtils.getStringValue(n));
        else if (nodeName.equals("required"))
          required = "yes".equalsIgnoreCase(XMLUtils.getStringValue(n)) ||
              "true".equalsIgnoreCase(XMLUtils.getStringValue(n));
        else if (nodeName.equals("rtexprvalue"))
          rtExprValue = "yes".equalsIgnoreCase(XMLUtils.getStringValue(n)) ||
              "true".equalsIgnoreCase(XMLUtils.getStringValue(n));
        else if (nodeName.equals("type"))
          type = XMLUtils.getStringValue(n);
        else if (nodeName.equals("id"))
          tagId = XMLUtils.getStringValue(n);
      }
    }
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean isRequired() {
    return required;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isRtExprValue() {
    return rtExprValue;
  }

  public void setRtExprValue(boolean rtExprValue) {
    this.rtExprValue = rtExprValue;
  }

  /**
   * Writes a tab-indented attribute element one level below the given indent.
   */
  public void writeXml(PrintWriter writer, String indent) {
    writer.println(indent + "<attribute>");
    writer.println(indent + "\t<name>" + XMLUtils.escapeXml(getName()) + "</name>");
    writer.println(indent + "\t<required>" + isRequired() + "</required>");
    writer.println(indent + "\t<rtexprvalue>" + isRtExprValue() +
                   "</rtexprvalue>");
    writer.println(indent + "</attribute>");
  }
}
