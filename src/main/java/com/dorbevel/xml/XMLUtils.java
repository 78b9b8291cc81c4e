package com.dorbevel.xml;

import com.dorbevel.JavaxDocumentParser;
import com.dorbevel.StringUtils;
import com.dorbevel.XmlWritable;
import com.dorbevel.XercesDocumentParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility functions for parsing XML documents
 */
public class XMLUtils
{
  /**
   * Searches the child nodes of the sent in node for a node with the name sent in childName.
   * If this node is found, then a string value is calculated by parsing the value of this node.
   *
   * @param root The node to fetch the childnode from
   * @param childName The name of the childnode which value we want to parse
   * @return A String with the value of the child node
   */
  public static String getChildStringValue (Node root, String childName)
  {
    Node child = getChildNode (root, childName);

    // Returns null when no child has that name.
    return (child == null) ? null : getStringValue (child);
  }


  /**
   * Returns the first direct child whose name matches exactly. Deeper descendants are not
   * searched.
   */
  public static Node getChildNode (Node root, String name)
  {
    NodeList childNodes = root.getChildNodes ();

    if (childNodes == null)
      return null;

    for (int i = 0; i < childNodes.getLength (); i++)
    {
      Node child = childNodes.item (i);

      if (child.getNodeName ().equals (name))
        return child;
    }

    return null;
  }


  public static String getStringValue (Node node)
  {
    return getNodeText (node, true);
  }


  /**
   * Utility function to get the text inside a node, whether it is contained in text nodes or cdata sections. 
   * @param node The node to extract the text from
   * @param trimWhitespace Whether to trim the whitespace on both sides of the result
   * @return A String with the value of the child node
   */
  public static String getNodeText (Node node, boolean trimWhitespace)
  {
    // Check the node itself - no need to do anything if it was empty
    NodeList children = node.getChildNodes ();

    // A node without children, such as a text or attribute node, yields its own value. A null
    // value gives "".
    if (children.getLength () == 0)
    {
      return node.getNodeValue () == null ? "" : trimWhitespace ? node.getNodeValue ().trim () : node.getNodeValue ();
    }

    String result;

    // Text and CDATA children contribute their value; any other child contributes its toString().
    // "a", CDATA "b" and "c" give "abc".
    if (children.getLength () != 1)
    {
      // There is more than one child node - read all them instead
      StringBuffer buffer = new StringBuffer ();

      for (int i = 0; i < children.getLength (); i++)
      {
        if (children.item (i).getNodeName ().equalsIgnoreCase ("#text") || children.item (i).getNodeName ().equalsIgnoreCase ("#cdata-section"))
          buffer.append (children.item (i).getNodeValue ());
        else
          buffer.append (children.item (i).toString ());
      }

      // Set the result
      result = buffer.toString ();
    }
    else
    {
      // Exactly one child node
      Node envstringnode = children.item (0);

      if (envstringnode.getNodeName ().equalsIgnoreCase ("#text") || envstringnode.getNodeName ().equalsIgnoreCase ("#cdata-section"))
        // Set the result
        result = envstringnode.getNodeValue ();
      else
        result = envstringnode.toString ();
    }

    // Should we trim the string?
    if (trimWhitespace)
      result = result.trim ();

    return result;
  }


  public static String getRequiredAttribute (Node node, String name, boolean required) throws InstantiationException
  {
    String value = getAttribute (node, name);

    if (value == null && required)
      throw new InstantiationException ("Missing '" + name + "' attribute in '" + node.getNodeName () + "' tag");

    return value;
  }


  public static String getAttribute (Node node, String name)
  {
    NamedNodeMap attributes = node.getAttributes ();

    if (attributes == null)
      return null;

    Node attributeNode = attributes.getNamedItem (name);

    if (attributeNode == null)
      return null;

    return attributeNode.getNodeValue ();
  }


  /**
   * Null gives "". '&' is replaced first, so the entities added afterwards are not escaped again:
   * "<" becomes "&lt;", not "&amp;lt;". The apostrophe is left as is, so the values work only in
   * double-quoted attributes.
   */
  public static String escapeXml (String text)
  {
    if (text == null)
      return "";

    if (text.indexOf ('&') >= 0)
      text = StringUtils.replaceChar (text, '&', "&amp;");

    if (text.indexOf ('<') >= 0)
      text = StringUtils.replaceChar (text, '<', "&lt;");

    if (text.indexOf ('>') >= 0)
      text = StringUtils.replaceChar (text, '>', "&gt;");

    if (text.indexOf ('"') >= 0)
      text = StringUtils.replaceChar (text, '"', "&quot;");

    // ' is not escaped

    return text;
  }



  public static void writeElements (Collection elements, PrintWriter d, String indent) throws IOException
  {
    for (Iterator iterator = elements.iterator (); iterator.hasNext ();)
    {
      XmlWritable xmlObject = (XmlWritable) iterator.next ();
      xmlObject.writeXml (d, indent);
    }
  }


  public static void writeElementList (Collection elements, String tagName, PrintWriter d, String indent) throws IOException
  {
    for (Iterator iterator = elements.iterator (); iterator.hasNext ();)
    {
      final Object element = iterator.next ();
      // Each element is written through toString(), so a null element throws.
      final String textValue = element.toString ();
      final String escapedValue = escapeXml (textValue);

      d.println (indent + '<' + tagName + '>' + escapedValue + "</" + tagName + '>');
    }
  }


  public static void writeAttributeList (Collection elements, String tagName, String attributeName, PrintWriter d, String indent) throws IOException
  {
    for (Iterator iterator = elements.iterator (); iterator.hasNext ();)
    {
      final Object element = iterator.next ();
      final String textValue = element.toString ();
      final String escapedValue = escapeXml (textValue);

      // The attribute value is double-quoted, which is why escapeXml replaces '"'.
      d.println (indent + '<' + tagName + ' ' + attributeName + "=\"" + escapedValue + "\" />");
    }
  }


  /***
   * Writes a map of named attributes
   * @param map The hashmap containing key-value-pairs
   * @param elementName The name of the repeated element
   * @param d The writer 
   * @param keyName The name of the mapped attribute key to write
   * @param valueName The name of the mapped attribute value to write
   * @param indent The content of an indent
   */
  public static void writeAttributeMap (Map map, String elementName, PrintWriter d, String keyName, String valueName, String indent)
  {
    for (Iterator iterator = map.entrySet ().iterator (); iterator.hasNext ();)
    {
      Map.Entry entry = (Map.Entry) iterator.next ();

      final String keyValue = escapeXml (entry.getKey ().toString ());
      final String values = escapeXml (entry.getValue ().toString ());

      // Entries are written in the map's iteration order.
      d.println (indent + '<' + elementName + ' ' + keyName + "=\"" + keyValue + "\" " + valueName + "=\"" + values + "\" />");
    }
  }


  /**
   * Xerces is used only when the xml.parser property equals "xerces". SAXException and IOException
   * from that path are rethrown; any other Throwable falls through to JavaxDocumentParser.
   */
  public static Document getDocument (InputSource source, ErrorHandler errorHandler, EntityResolver entityResolver, boolean doSchemaValidation)
    throws SAXException, IOException, InstantiationException
  {
    
    if (source == null)
      throw new NullPointerException ("source was null");
    
    try
    {
      String parserName = System.getProperty ("xml.parser");
      
      if (parserName != null)
      {
        if ("xerces".equals (parserName))
          return XercesDocumentParser.getXercesDocument (source, errorHandler, entityResolver, doSchemaValidation);
      }
    }
    catch (Throwable e)
    {
      if (e instanceof SAXException)
        throw (SAXException) e;
      if (e instanceof IOException)
        throw (IOException) e;
      // Ignore and try the next option
    }
    
    return JavaxDocumentParser.getJavaxDocument (source, errorHandler, entityResolver, doSchemaValidation);
  }


  /**
   * Utility function for parsing a fragment {@link Element} from bytes
   * @param bytes The bytes of this element
   * @param entityResolver The Entity resolver
   * @param des The description of the element being parsed, for error reporting
   * @return The element
   * @throws InstantiationException If parsing fails
   * @throws IOException Io error
   */
  public static Node parseElement (byte[] bytes, EntityResolver entityResolver, String des) throws InstantiationException, IOException
  {
    try
    {
      // This parses with no error handler and without schema validation.
      Document document = getDocument (new InputSource (new ByteArrayInputStream (bytes)), null, entityResolver, false);

      if (document == null)
        throw new InstantiationException ("Error parsing " + des + ", empty document");

      Element root = document.getDocumentElement ();

      if (root == null)
        throw new InstantiationException ("Error parsing " + des + ", empty document");

      return root;
    }
    catch (SAXException e)
    {
      throw new InstantiationException ("Error parsing " + des + ": " + e.getMessage ());
    }
  }


  /**
   * Matching is case-insensitive. Strings such as "yes" or "1" are rejected, and a null value
   * throws NullPointerException.
   */
  public static boolean parseBooleanValue (final String key, final String value) throws InstantiationException
  {
    if (value.equalsIgnoreCase ("true"))
      return true;

    if (value.equalsIgnoreCase ("false"))
      return false;

    throw new InstantiationException (key + " must be either 'true' or 'false', not '" + value + '\'');
  }
  
  
  public static int parseIntValue (String key, String value) throws InstantiationException
  {
    try
    {
      // Out-of-range input such as "2147483648" also fails and becomes an InstantiationException.
      return Integer.parseInt (value);
    }
    catch (NumberFormatException e)
    {
      throw new InstantiationException ("Illegal " + key + " value: '" + value + "', must be numeric");
    }
  }


  public static long parseLongValue (String key, String value) throws InstantiationException
  {
    try
    {
      return Long.parseLong (value);
    }
    catch (NumberFormatException e)
    {
      throw new InstantiationException ("Illegal " + key + " value: '" + value + "', must be numeric");
    }
  }
  
  /**
   * Checks whether this node name denotes a text, comment or other non-element node
   */
  public static boolean isCommentName (String name)
  {
    // This is the same rule XMLConfig.parseNode uses to skip text and comment children.
    return name.startsWith ("#");
  }
}
