/*
 * Represents one init parameter: a name and value plus an optional description. It is built either
 * from a name and value or from an init-param element, whose param-name, param-value and
 * description children are read. writeXml writes it back out in the same shape.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebComponentParameter extends AbstractDescribable implements XmlWritable {
  private String value;

  // Methods
  //

  public String getValue() {
    return value;
  }

  public void setValue (final String value) {
    this.value = value;
  }

  public void writeXml(final java.io.PrintWriter writer, final String prefix) {
    writer.println (prefix+"<init-param>");
    // Name and value are always written, so a parameter built with null for either would pass null
    // to escapeXml.
    writer.println (prefix+"\t<param-name>"+XMLUtils.escapeXml(getName())+"</param-name>");
    writer.println (prefix+"\t<param-value>"+XMLUtils.escapeXml(getValue())+"</param-value>");
    if (getDescription() != null)
      writer.println (prefix+"\t<description>"+XMLUtils.escapeXml(getDescription())+"</description>");
    writer.println (prefix+"</init-param>");
  }

  // Initialization
  //

  public WebComponentParameter (final String name, final String value) {
    setName (name);
    setValue (value);
  }

  public WebComponentParameter (final Node node) throws InstantiationException {
    final Node root = node;
    final NodeList nodeList = root.getChildNodes();
    Node childNode;

    for (int i = 0; i < nodeList.getLength(); i++) {
      childNode = nodeList.item(i);
      final String name = childNode.getNodeName();
      final String value;

      if (XMLUtils.isCommentName (name))
        continue;

      // The text is read before the name is checked, so even an unknown subtag has its value
      // fetched before the exception.
      value = XMLUtils.getStringValue (childNode);

      if (name.equals("param-name")) {
        // If a subtag repeats, the last occurrence wins.
        setName (value);
      } else if (name.equals("param-value")) {
        setValue (value);
      } else if (name.equals ("description")) {
        setDescription (value);
      } else
        throw new InstantiationException("Invalid init-param subtag: '" + name+"'");
    }
    // Both required fields are checked only after all children are read, so their order in the
    // element does not matter.
    if (getName() == null)
      throw new InstantiationException ("Missing param-name in init-param tag");
    if (getValue() == null)
      throw new InstantiationException ("Missing param-value in init-param tag '"+getName()+'\'');
  }
}
