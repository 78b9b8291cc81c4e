/*
 * Holds one web-resource-collection: a name, a description, a list of URL patterns and the HTTP
 * methods it covers, packed into a bit mask. The DOM constructor fills these from child elements
 * and _fy writes them back as XML. addUrlPattern and removeUrlPattern change the pattern list and
 * pass each change to _do.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceCollection extends AbstractDescribable 
implements _na
{
  /**
   * This is the live list that getUrlPatterns returns, so callers who edit it directly skip the
   * _do calls made by addUrlPattern and removeUrlPattern.
   */
  protected List urlPatterns = new ArrayList();
  /**
   * Bit mask of methods, where GET is 1, POST 2, PUT 4 and DELETE 8. For example, GET and PUT give
   * 5, and zero means no method was read or set.
   */
  protected int methods;
  
  public ResourceCollection()
  {
  }

  public ResourceCollection(Node node)
  {
    NodeList nodeList = node.getChildNodes();

    if(nodeList != null)
    {
      for(int i = 0; i < nodeList.getLength(); i++)
      {
        Node n = nodeList.item(i);
        String nodeName = n.getNodeName();

        // Children with any other name, text nodes included, fall through every branch and are
        // ignored without error.
        if(nodeName.equals("web-resource-name"))
          _ba(XMLUtils.getStringValue(n));
        else if(nodeName.equals("url-pattern")) {
          String pattern = XMLUtils.getStringValue(n);

          if (null != pattern) {

            /*
              Patterns that start with neither '/' nor '*.' get a
              leading '/' so that they match correctly.
            */
            
            if (!pattern.startsWith("/") && !pattern.startsWith("*."))
              pattern = "/" + pattern;

            addUrlPattern(pattern);
          }
        }
        else if(nodeName.equals("description"))
          _by(XMLUtils.getStringValue(n));
        else if(nodeName.equals("http-method")) {
          String methodName = XMLUtils.getStringValue(n);

          if ("GET".equalsIgnoreCase(methodName))
            methods |= 1;
          else if ("POST".equalsIgnoreCase(methodName))
            methods |= 2;
          else if ("PUT".equalsIgnoreCase(methodName))
            methods |= 4;
          else if ("DELETE".equalsIgnoreCase(methodName))
            methods |= 8;
        }
      }
    }

    // When _av is still null after parsing, the literal Unnamed is passed to _ba, the same call
    // that receives the web-resource-name text.
    if(_av() == null) {
      _ba("Unnamed");
    }
  }

  public int getMethods() {
    return methods;
  }
  
  public void setMethods(int methods) {
    this.methods = methods;
  }

  public List getUrlPatterns() {
    return this.urlPatterns;
  }

  public void _fy(PrintWriter out, String indent) throws IOException
  {
    String i = indent;
    out.println((new StringBuffer()).append(i).append("<web-resource-collection>").toString());
    if(_av() != null)
      out.println((new StringBuffer()).append(i).append("\t<web-resource-name>").append(XMLUtils._fz(_av())).append("</web-resource-name>").toString());
    if(_bu() != null)
      out.println((new StringBuffer()).append(i).append("\t<description>").append(XMLUtils._fz(_bu())).append("</description>").toString());
    if (urlPatterns != null)
      XMLUtils._jkb(urlPatterns, "url-pattern", out, (new StringBuffer()).append(i).append("\t").toString());
    // Methods are written in the fixed order GET, POST, PUT, DELETE, whatever order they were read
    // in, and a mask of 0 writes no http-method element.
    if (methods != 0) {
      if ((methods & 1) != 0)
        out.println((new StringBuffer()).append(i).append("\t<http-method>GET</http-method>").toString());
      if ((methods & 2) != 0)
        out.println((new StringBuffer()).append(i).append("\t<http-method>POST</http-method>").toString());
      if ((methods & 4) != 0)
        out.println((new StringBuffer()).append(i).append("\t<http-method>PUT</http-method>").toString());
      if ((methods & 8) != 0)
        out.println((new StringBuffer()).append(i).append("\t<http-method>DELETE</http-method>").toString());
    }
    
    out.println((new StringBuffer()).append(i).append("</web-resource-collection>").toString());
  }

  public void removeUrlPattern(int idx) {
    _do("urlPatterns", urlPatterns.remove(idx), null);
  }

  public void addUrlPattern(String pattern) {
    urlPatterns.add(pattern);
    _do("urlPatterns", null, pattern);
  }

}
