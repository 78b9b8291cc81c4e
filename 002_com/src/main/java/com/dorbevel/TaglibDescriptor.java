/*
 * Holds one taglib entry, a URI and a location, read from a DOM taglib element and written back as
 * XML by writeXml. Parsing takes the text of the taglib-uri and taglib-location children and
 * ignores any other child. A missing URI makes the constructor throw.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaglibDescriptor implements XmlWritable
{
  public void setLocation(String location)
  {
    this.location = location;
  }

  private String uri;
  private String location;

  // constructor

  public TaglibDescriptor()
  {
  }

  // constructor

  public TaglibDescriptor(Node taglibNode)
    throws InstantiationException
  {
    NodeList nodes= taglibNode.getChildNodes();
    String nodeName;

    // If a child appears more than once, the last occurrence wins.
    for (int counter= 0; counter<nodes.getLength(); counter++)
    {
      Node node= nodes.item(counter);

      nodeName= node.getNodeName();

      if (nodeName.equals("#text"))
      {
        // ignore text nodes
      }
      else
      if (nodeName.equals("taglib-uri"))
      {
        uri= XMLUtils.getStringValue(node);
      }
      else
      if (nodeName.equals("taglib-location"))
      {
        location= XMLUtils.getStringValue(node);
      }
    }

    if (uri==null)
    {
      throw new InstantiationException("taglib-uri not specified in taglib tag");
    }
  }

  // getUri

  public String getUri()
  {
    return uri;
  }

  // setUri

  public void setUri(String uri)
  {
    this.uri= uri;
  }

  // writeXml

  public void writeXml(PrintWriter out, String indent)
    throws IOException
  {
    // A child element is written only when its value is non-null, so an object from the
    // no-argument constructor writes an empty taglib element. Values pass through XMLUtils.encode.
    out.println(indent+"<taglib>");

      if (uri!=null)
      {
        out.println(indent+"\t<taglib-uri>" + XMLUtils.encode(uri) + "</taglib-uri>");
      }

      if (location!=null)
      {
        out.println(indent+"\t<taglib-location>" + XMLUtils.encode(location) + "</taglib-location>");
      }
    
    out.println(indent+"</taglib>");
  }

  public String getLocation()
  {
    return location;
  }
}
