/*
 * Holds one persistent field of a bean skeleton: its name, type, optional description, and
 * gettable, settable and primary-key flags. It is built either from a name and a type, with
 * gettable and settable switched on, or from a cmp-field-skeleton DOM node. writeXml produces that
 * same element form, and appendCmpField emits a cmp-field element into a StringBuffer.
 */
package com.dorbevel.client.ejbmaker;

import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBProperty implements Serializable, XmlWritable {
  protected String name;
  protected String type;
  protected String description;

  protected boolean gettable, settable, primaryKey;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public boolean isGettable() {
    return gettable;
  }

  public boolean isSettable() {
    return settable;
  }

  /**
   * The flag setters return the value they stored.
   */
  public boolean setGettable(boolean gettable) {
    this.gettable = gettable;
    return gettable;
  }

  public boolean setSettable(boolean b) {
    settable = b;
    return b;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  public boolean setPrimaryKey(boolean primaryKey) {
    this.primaryKey = primaryKey;
    return primaryKey;
  }


  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }


  public String getDescription() {
    return description;
  }

  /**
   * Appends a cmp-field element for this property, wrapped in the given leading and trailing text.
   */
  public void appendCmpField(StringBuffer sb, String preWS, String postWS) {
    sb.append(preWS + "<cmp-field>");
    // A non-null description is included even when it is empty, whereas writeXml treats an empty
    // description as absent.
    if (getDescription() != null)
      sb.append("<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
    sb.append("<field-name>" + getName() + "</field-name></cmp-field>" + postWS);
  }

  /**
   * Writes this property as a cmp-field-skeleton element.
   */
  public void writeXml(PrintWriter out, String whiteSpace) throws IOException {
    // For name "id", type "int", both flags true and no description, the output is
    // <cmp-field-skeleton name="id" type="int" gettable="true" settable="true" />. primaryKey is
    // not written.
    out.print(whiteSpace + "<cmp-field-skeleton name=\"" + XMLUtils.escapeXml(name) + "\" type=\"" + XMLUtils.escapeXml(type) + "\" gettable=\"" + gettable + "\" settable=\"" + settable + "\"");
    if ((description == null) || (description.equals(""))) {
      out.println(" />");
    } else {
      out.println(">");
      out.println(whiteSpace + "\t<description>" + XMLUtils.escapeXml(description) + "</description>");
      out.println(whiteSpace + "</cmp-field-skeleton>");
    }
  }

  /**
   * These defaults matter for the name-and-type constructor. The node constructor overwrites
   * gettable and settable from attributes.
   */
  private final void initDefaults() {
    gettable = true;
    settable = true;
    primaryKey = false;
  }

  public EJBProperty(Node skelNode) {
    initDefaults();
    name = XMLUtils.getAttribute(skelNode, "name");
    type = XMLUtils.getAttribute(skelNode, "type");
    // Only a case-insensitive "true" sets a flag; any other attribute value gives false, replacing
    // the true defaults.
    settable = "true".equalsIgnoreCase(XMLUtils.getAttribute(skelNode, "settable"));
    gettable = "true".equalsIgnoreCase(XMLUtils.getAttribute(skelNode, "gettable"));
    // primaryKey is not read from the node, so it keeps its default of false.
    NodeList nl = skelNode.getChildNodes();
    if (nl == null)
      return;

    for (int i = 0; i < nl.getLength(); i++) {
      Node child = nl.item(i);
      // Children other than description are ignored. If several description children exist, the
      // last one wins.
      if (child.getNodeName().equals("description")) {
        description = XMLUtils.getStringValue(child);
      }
    }
  }

  public EJBProperty(String name, String type) {
    initDefaults();
    this.name = name;
    this.type = type;
  }
}
