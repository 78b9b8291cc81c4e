/*
 * Holds one filter-mapping entry of a web application deployment: the filter name plus either a
 * URL pattern or a servlet name. It can be read from a DOM node, edited through setters, and
 * written back as an indented <filter-mapping> element with escaped text.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class FilterMappingDeployment
  implements XmlWritable
{
  private String filterName;
  private String urlPattern;
  private String servletName;

  public String getFilterName()
  {
    return this.filterName;
  }
  public String getUrlPattern() {
    return this.urlPattern;
  }
  public void setFilterName(String filterName) {
    this.filterName = filterName;
  }
  public String getServletName() {
    return this.servletName;
  }
  public void setServletName(String servletName) {
    // Empty strings become null so writeXml treats them as absent.
    if ((servletName != null) && (servletName.length() == 0)) servletName = null;
    this.servletName = servletName;
  }
  public void setUrlPattern(String urlPattern) {
    if ((urlPattern != null) && (urlPattern.length() == 0)) urlPattern = null;
    this.urlPattern = urlPattern;
  }
  public void writeXml(PrintWriter writer, String indent) {
    writer.println(new StringBuffer().append(indent).append("<filter-mapping>").toString());
    if (this.filterName != null)
      writer.println(new StringBuffer().append(indent).append("\t<filter-name>").append(XMLUtils.escapeXml(this.filterName)).append("</filter-name>").toString());
    // Only one target is written: a URL pattern wins, and servlet-name appears only when no
    // pattern is set.
    if (this.urlPattern != null)
      writer.println(new StringBuffer().append(indent).append("\t<url-pattern>").append(XMLUtils.escapeXml(this.urlPattern)).append("</url-pattern>").toString());
    else if (this.servletName != null) {
      writer.println(new StringBuffer().append(indent).append("\t<servlet-name>").append(XMLUtils.escapeXml(this.servletName)).append("</servlet-name>").toString());
    }
    writer.println(new StringBuffer().append(indent).append("</filter-mapping>").toString());
  }

  public FilterMappingDeployment() {
  }

  public FilterMappingDeployment(Node node) throws InstantiationException {
    this.filterName = XMLUtils.getChildStringValue(node, "filter-name");
    this.urlPattern = XMLUtils.getChildStringValue(node, "url-pattern");
    this.servletName = XMLUtils.getChildStringValue(node, "servlet-name");

    // filter-name is mandatory; url-pattern and servlet-name may both be missing.
    if (this.filterName == null) {
      throw new InstantiationException("No filter-name specified in filter-mapping tag");
    }

    if ((this.urlPattern != null) && (!this.urlPattern.startsWith("/")) && (!this.urlPattern.startsWith("*.")))
    {
      this.urlPattern = "/".concat(this.urlPattern);
    }
  }
}
