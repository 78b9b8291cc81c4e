/*
 * Filter mapping read from a filter-mapping element and written back in the same shape. A filter
 * name is required; the target is a URL pattern or a servlet name, and on output the pattern wins
 * when both are set.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class FilterMapping implements XmlWritable
{
  private String filterName;
  private String urlPattern;
  private String servletName;

  public void setFilterName(String filterName)
  {
    this.filterName=filterName;
  }

  public FilterMapping()
  {
  }

  public FilterMapping(Node filterMapping) throws InstantiationException
  {
    this.filterName=XMLUtils.getChildValue(filterMapping,"filter-name");
    this.urlPattern=XMLUtils.getChildValue(filterMapping,"url-pattern");
    this.servletName=XMLUtils.getChildValue(filterMapping,"servlet-name");

    if (filterName==null)
      throw new InstantiationException("No filter-name specified in filter-mapping tag");
    if (  urlPattern!=null
          && !urlPattern.startsWith("/")
          && !urlPattern.startsWith("*."))
    {
      urlPattern="/"+urlPattern;
    }
  }

  public String getServletName()
  {
    return servletName;
  }

  public void setServletName(String servletName)
  {
    // An empty string is stored as null so writeXml omits the element.
    if (servletName!=null && servletName.equals(""))
      servletName=null;

    this.servletName = servletName;
  }

  public String getUrlPattern()
  {
    return urlPattern;
  }

  public void setUrlPattern(String urlPattern)
  {
    if (urlPattern!=null && urlPattern.equals(""))
      urlPattern=null;
    this.urlPattern = urlPattern;
  }

  public void writeXml(PrintWriter out,String indent)
  {
    out.println(indent+"<filter-mapping>");

    if (this.filterName!=null)
    {
      out.println(indent+"\t<filter-name>"+XMLUtils.escape(this.filterName)+"</filter-name>");
    }

    // Only one target is written; a servlet name is dropped when a URL pattern is present.
    if (this.urlPattern!=null)
    {
      out.println(indent+"\t<url-pattern>"+XMLUtils.escape(this.urlPattern)+"</url-pattern>");
    }
    else if (this.servletName!=null)
    {
      out.println(indent+"\t<servlet-name>"+XMLUtils.escape(this.servletName)+"</servlet-name>");
    }

    out.println(indent+"</filter-mapping>");
  }

  public String getFilterName()
  {
    return filterName;
  }
}
