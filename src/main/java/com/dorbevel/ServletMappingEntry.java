package com.dorbevel;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A servlet-mapping of a web-app: a URL pattern (key) to the servlet name (value).
 */
public class ServletMappingEntry extends XmlMappingEntry
{
  public ServletMappingEntry(Node node) throws InstantiationException
  {
    super(node, "servlet-mapping", "url-pattern", "servlet-name");
  }

  public void writeXml(PrintWriter writer, String indent)
  {
    writeXml(writer, indent, "", "", "servlet-mapping", "url-pattern", "servlet-name", true);
  }
}
