/*
 * Static helpers for reading values from a W3C DOM tree, escaping and writing XML text, and
 * building a Document with a chosen parser; XMLConfig relies on getDocument and getStringValue.
 */
package com.dorbevel.xml;

import com.dorbevel.StringUtils;
import com.dorbevel.TextPageWriter;
import com.dorbevel.XercesDocumentBuilder;
import com.dorbevel.JaxpDocumentBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils
{
  /**
   * Returns the trimmed text of the first direct child with that name, or null when no child
   * matches.
   */
  public static String getChildStringValue( org.w3c.dom.Node node, String childName )
  {
    Node n = XMLUtils.getChildNode( node, childName );
    return n == null ? null : getStringValue( n );
  }


  /**
   * Searches direct children only, in document order, and returns the first whose node name
   * matches exactly.
   */
  public static Node getChildNode( Node parentNode, String nodeName )
  {
    NodeList children = parentNode.getChildNodes();
    if (children != null)
    {
      for( int i = 0; i < children.getLength(); i++ )
      {
        Node n = children.item( i );
        if (n.getNodeName().equals( nodeName ))
          return n;
      }
    }
    else
      return null;

    return null;
  }


  public static String getStringValue( Node node )
  {
    return getText( node, true );
  }


  /**
   * Nodes without children, such as attributes and text nodes, yield their own value, or "" when
   * it is null. With exactly one child, a text or CDATA child gives its value and any other child
   * gives its toString, which depends on the DOM implementation. With several children, these
   * pieces are concatenated in order. For example, an element holding " 8080 " has one text child
   * and yields "8080" when trim is true.
   */
  public static String getText( Node node, boolean trim )
  {
    NodeList children = node.getChildNodes();

    if (children.getLength() == 0)
      return node.getNodeValue() == null ? "" : (trim ? node.getNodeValue().trim() : node.getNodeValue());
    else
    {
      StringBuffer sb = null;
      String value = null;
      if (children.getLength() != 1)
      {
        sb = new StringBuffer();
        for( int i = 0; i < children.getLength(); i++ )
        {
          if (children.item( i ).getNodeName().equalsIgnoreCase( "#text" ) || 
              children.item( i ).getNodeName().equalsIgnoreCase( "#cdata-section" ) )
            sb.append( children.item( i ).getNodeValue() );
          else
            sb.append( children.item( i ).toString() );
        }
        value = sb.toString();
      }
      else
      {
        Node n =  children.item( 0 );
        if (n.getNodeName().equalsIgnoreCase( "#text" ) || 
            n.getNodeName().equalsIgnoreCase( "#cdata-section" ) ) 
          value = n.getNodeValue();
        else
          value = n.toString();
      }

      return trim ? value.trim() : value;
    }
  }


  public static String getAttributeValue( Node node, String name )
  {
    NamedNodeMap attributes = node.getAttributes();
    if (attributes == null) return null;

    Node n = attributes.getNamedItem( name );
    if (n == null) return null;

    return n.getNodeValue();
  }


  /**
   * '&' is replaced first so the entities added afterwards are not escaped again: "a<b" becomes
   * "a&lt;b", not "a&amp;lt;b". Apostrophes are left as-is, so results belong in double-quoted
   * attributes or text.
   */
  public static String escapeXml( String s )
  {
    if (s == null) return "";
    if (s.indexOf( '&' ) >= 0)
      s = StringUtils.replaceChar( s, '&', "&amp;" );
    if (s.indexOf( '<' ) >= 0)
      s = StringUtils.replaceChar( s, '<', "&lt;" );
    if (s.indexOf( '>' ) >= 0)
      s = StringUtils.replaceChar( s, '>', "&gt;" );
    if (s.indexOf( '"' ) >= 0)
      s = StringUtils.replaceChar( s, '"', "&quot;" );
    return s;
  }


  /**
   * Every element must be a TextPageWriter or the cast fails. Each one writes itself with the same
   * indent, in iteration order.
   */
  public static void writeAll( Collection collection, PrintWriter out, String indent )
         throws IOException
  {
    Iterator i = collection.iterator();
    while( i.hasNext() )
    {
      TextPageWriter pw = (TextPageWriter)i.next();
      pw.writeTo( out, indent );
    }
  }


  /**
   * Writes one self-closing element per entry with escaped key and value. For example, {port=8080}
   * with "param", "name", "value" and indent "  " gives   <param name="port" value="8080" />. Keys
   * and values must be non-null, since toString is called on them.
   */
  public static void writeAttributeMap( Map map, String objectName, PrintWriter writer,
                                        String keyName, String valueName, String indent )
  {
    Iterator iterator = map.entrySet().iterator();
    while( iterator.hasNext() )
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      writer.println( indent + "<" + objectName +
                             " "   + keyName   + "=\"" + XMLUtils.escapeXml( entry.getKey().toString()   ) + "\"" +
                             " "   + valueName + "=\"" + XMLUtils.escapeXml( entry.getValue().toString() ) + "\"" +
                             " />" );
    }
  }

  /**
   * A null source fails immediately. The xml.parser system property equal to "xerces" selects the
   * Xerces builder; anything thrown by that attempt is caught and the JAXP builder is used, which
   * is also the default.
   */
  public static Document getDocument( InputSource in, ErrorHandler eh, EntityResolver er, boolean validate ) throws SAXException, IOException, InstantiationException
  {
    if( in == null )
      throw new NullPointerException( "source was null" );

    try
    {
      String xmlparser = System.getProperty( "xml.parser" );

      if( "xerces".equals( xmlparser ) )
        return XercesDocumentBuilder.getXercesDocument( in, eh, er, validate );
    }
    catch( Throwable any )
    {
    }

    return JaxpDocumentBuilder.getJavaxDocument( in, eh, er, validate );
  }
  
  /**
   * True for any DOM name beginning with '#', such as #text, #comment and #cdata-section, not only
   * comments.
   */
  public static boolean isComment(String nodeName) {
    return nodeName.startsWith("#");
  }
}
