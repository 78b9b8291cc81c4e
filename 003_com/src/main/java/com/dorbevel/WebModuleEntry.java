package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * A web module of an application. It comes from a <module> element with a <web> child (web-uri,
 * context-root), or from a <web-module id="..." path="..."> element.
 */
public class WebModuleEntry extends ModuleEntry
{
  protected String id;
  protected String contextRoot;

  public WebModuleEntry(Node node) throws InstantiationException
  {
    super(node);
    if (node.getNodeName().equals("module"))
    {
      Node web = XMLUtils.getChildNode(node, "web");
      path = XMLUtils.getChildStringValue(web, "web-uri");
      contextRoot = XMLUtils.getChildStringValue(web, "context-root");
      id = path;
    }
    else
    {
      id = XMLUtils.getAttribute(node, "id");
      path = XMLUtils.getAttribute(node, "path");
    }
    if (path == null)
      throw new InstantiationException("Missing 'path' attribute in <web-module> tag");
    if (id == null)
      id = path;
  }

  /**
   * The name the web-sites bind the module under.
   */
  public String getId()
  {
    return id;
  }

  public String getContextRoot()
  {
    return contextRoot;
  }

  /**
   * Points the module at another path, as after its archive was unpacked.
   */
  public void setUri(String uri)
  {
    path = uri;
  }

  public void writeDescriptorEntry(PrintWriter out, String indent)
  {
    out.println(indent + "<web-module id=\"" + XMLUtils.escapeXml(id) + "\" path=\"" + XMLUtils.escapeXml(path) + "\" />");
  }

  public void writeXml(PrintWriter out, String indent)
  {
    out.println(indent + "<module>");
    out.println(indent + "\t<web>");
    out.println(indent + "\t\t<web-uri>" + XMLUtils.escapeXml(path) + "</web-uri>");
    if (contextRoot != null)
      out.println(indent + "\t\t<context-root>" + XMLUtils.escapeXml(contextRoot) + "</context-root>");
    out.println(indent + "\t</web>");
    if (altDd != null)
      out.println(indent + "\t<alt-dd>" + XMLUtils.escapeXml(altDd) + "</alt-dd>");
    out.println(indent + "</module>");
  }
}
