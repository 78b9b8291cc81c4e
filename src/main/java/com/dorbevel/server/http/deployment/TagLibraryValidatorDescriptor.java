/*
 * Reads a tag-library validator element and writes it back out. The constructor copies the
 * description, validator-class and init-param children into the inherited descriptor state,
 * rejecting any other child name. writeXml then emits the class, the parameters and the optional
 * description in that order.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.xml.XMLUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TagLibraryValidatorDescriptor extends WebComponentDescriptor {

  // Methods
  //

  public void writeXml(final java.io.PrintWriter writer, final String prefix) {
    writer.println (prefix+"<validator>");
    // The class element is always written; the constructor guarantees a class name, but a later
    // setClassName(null) would pass null to escapeXml.
    writer.println (prefix+"\t<validator-class>"+XMLUtils.escapeXml(getClassName())+"</validator-class>");
    writeInitParameters (writer, prefix+'\t');
    if (getDescription() != null) {
      writer.println (prefix+"\t<description>"+XMLUtils.escapeXml(getDescription())+"</description>");
    }
    writer.println (prefix+"</validator>");
  }

  // Initialization
  //

  public TagLibraryValidatorDescriptor (final Node node) throws InstantiationException {
    final Node    root = node;
    final NodeList     nodeList = root.getChildNodes();

    for (int i = 0; i < nodeList.getLength(); i++) {
      final Node childNode = nodeList.item (i);
      final String name = childNode.getNodeName();

      if (XMLUtils.isCommentName (name))
        continue;

      if (name.equals ("description")) {
        setDescription (XMLUtils.getStringValue (childNode));
      } else if (name.equals ("validator-class")) {
        setClassName (XMLUtils.getStringValue (childNode));
      } else if (name.equals ("init-param")) {
        addInitParameter (new WebComponentParameter (childNode));
      } else
        throw new InstantiationException ("Invalid validator subtag: " + name);
    }
    // Checked after the loop so that validator-class may appear anywhere among the children.
    if (getClassName() == null)
      throw new InstantiationException ("validator with missing validator-class subtag");
  }
}
