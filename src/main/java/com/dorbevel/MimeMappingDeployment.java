/*
 * One MIME mapping entry, with the extension as key and the MIME type as value kept by the
 * XmlMappingEntry base, extended with an optional request handler. The handler can come from a
 * request-handler attribute or subelement when reading, and writeMapping emits it as an attribute
 * of a mime-mapping-deployment element.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class MimeMappingDeployment extends XmlMappingEntry
{
  private String requestHandler;

  /**
   * Subelements the base does not handle are routed here; request-handler is taken, anything else
   * goes back to the base.
   */
  protected void unknownSubtag(String name, Node node)
    throws InstantiationException
  {
    if (node.getNodeName().equals("request-handler"))
      this.requestHandler = XMLUtils.getStringValue(node);
    else
      super.unknownSubtag(name, node);
  }

  public void readFromNode(Node node)
    throws InstantiationException
  {
    // An absent attribute leaves any handler already set untouched.
    String handler = XMLUtils.getAttribute(node, "request-handler");
    if (handler != null)
      this.requestHandler = handler;
  }

  public void writeMapping(PrintWriter writer, String indent)
  {
    // Writes a self-closing line such as <mime-mapping-deployment type="html" request-handler="h"
    // />, with the attribute only when a handler is set.
    writer.print(new StringBuffer().append(indent).append("<mime-mapping-deployment type=\"").append(getKey()).append('"').toString());

    if (this.requestHandler != null)
      writer.print(new StringBuffer().append(" request-handler=\"").append(getRequestHandler()).append('"').toString());
    writer.println(" />");
  }

  public String getRequestHandler()
  {
    return this.requestHandler;
  }

  public void setRequestHandler(String requestHandler)
  {
    this.requestHandler = requestHandler;
  }

  public void writeXml(PrintWriter writer, String indent)
  {
    // Delegates to the base writer, naming the mime-mapping element and its extension and
    // mime-type children.
    writeXml(writer, indent, "txt", "text/plain", "mime-mapping", "extension", "mime-type", false);
  }

  public MimeMappingDeployment()
  {
  }

  public MimeMappingDeployment(String extension, String mimeType)
  {
    setKey(extension);
    setValue(mimeType);
  }

  public MimeMappingDeployment(Node node)
    throws InstantiationException
  {
    super(node, "mime-mapping", "extension", "mime-type");
  }
}
