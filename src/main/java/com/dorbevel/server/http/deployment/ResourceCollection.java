/*
 * Models one web-resource-collection: a name, a description, a list of URL patterns and a set of
 * HTTP methods kept as a bit mask. The DOM constructor normalizes patterns and ORs method bits as
 * it reads child elements, and writeXml prints them back with one http-method line per set bit.
 * Pattern changes are announced through the inherited property change events.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceCollection extends AbstractDescribable
  implements XmlWritable
{
  /**
   * Created empty by both constructors, so add and remove never see it null; holds the pattern
   * strings in insertion order.
   */
  protected List urlPatterns;
  // Bit mask of HTTP methods: 1 GET, 2 POST, 4 PUT, 8 DELETE
  protected int methods;
  
  public int getMethods() 
  {
    return methods;
  }

  public void setMethods(int newValue) 
  {
    methods = newValue;
  }

  public List getUrlPatterns()
  {
    return urlPatterns;
  }

  public void writeXml(PrintWriter pw, String indent)
    throws IOException
  {
    pw.println(new StringBuffer().append(indent).append("<web-resource-collection>").toString());
    if (getName() != null) {
      pw.println(new StringBuffer().append(indent).append("\t<web-resource-name>").append(XMLUtils.escapeXml(getName())).append("</web-resource-name>").toString());
    }

    if (getDescription() != null) {
      pw.println(new StringBuffer().append(indent).append("\t<description>").append(XMLUtils.escapeXml(getDescription())).append("</description>").toString());
    }

    if (urlPatterns != null) {
      XMLUtils.writeElementList(urlPatterns, "url-pattern", pw, new StringBuffer().append(indent).append('\t').toString());
    }

    // Zero means no method was given and no http-method lines are written; bits are emitted GET,
    // POST, PUT, DELETE regardless of input order, e.g. 5 writes GET then PUT, and bits above 8
    // are never printed.
    if (methods != 0) 
    {
      if ((methods & 1) != 0) 
      {
        pw.println(new StringBuffer().append(indent).append("\t<http-method>GET</http-method>").toString());
      }
  
      if ((methods & 2) != 0) 
      {
        pw.println(new StringBuffer().append(indent).append("\t<http-method>POST</http-method>").toString());
      }

      if ((methods & 4) != 0) 
      {
        pw.println(new StringBuffer().append(indent).append("\t<http-method>PUT</http-method>").toString());
      }

      if ((methods & 8) != 0) 
      {
        pw.println(new StringBuffer().append(indent).append("\t<http-method>DELETE</http-method>").toString());
      }
    }
    
    pw.println(new StringBuffer().append(indent).append("</web-resource-collection>").toString());
  }

  public void removeUrlPattern(int index)
  {
    // The removed pattern becomes the event's old value; an index out of range throws before any
    // event fires.
    firePropertyChange("urlPatterns", urlPatterns.remove(index), null);
  }

  public void addUrlPattern(String urlPattern)
  {
    urlPatterns.add(urlPattern);
    firePropertyChange("urlPatterns", null, urlPattern);
  }

  private final void initUrlPatterns()
  {
    this.urlPatterns = new ArrayList();
  }

  public ResourceCollection()
  {
    initUrlPatterns();
  }

  public ResourceCollection(Node domElement)
  {
    initUrlPatterns();

    NodeList children = domElement.getChildNodes();

    if (children != null)
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        String nodeName = child.getNodeName();

        // Unrecognised children, including whitespace text nodes, are ignored.
        if (nodeName.equals("web-resource-name")) {
          setName(XMLUtils.getStringValue(child));
        }
        else if (nodeName.equals("url-pattern"))
        {
          String path = XMLUtils.getStringValue(child);
          if(null != path) 
          {
            if(!(path.startsWith("/") || path.startsWith("*."))) 
            {
              path = "/".concat(path);
            }
            addUrlPattern(path);
          }
        } 
        else if (nodeName.equals("description"))
        {
          setDescription(XMLUtils.getStringValue(child));
        }
        else if (nodeName.equals("http-method"))
        {
          String methodName = XMLUtils.getStringValue(child);
          
          // Method names match case-insensitively, repeats only set the same bit again, and names
          // other than these four are ignored.
          if ("GET".equalsIgnoreCase(methodName)) 
          {
            methods |= 1;
          }
          else if ("POST".equalsIgnoreCase(methodName)) 
          {
            methods |= 2;
          }
          else if ("PUT".equalsIgnoreCase(methodName)) 
          {
            methods |= 4;
          }
          else if ("DELETE".equalsIgnoreCase(methodName)) 
          {
            methods |= 8;
          }
        }
      }
    // A parsed collection never ends up with a null name.
    if (getName() == null)
      setName("Unnamed");
  }
}
