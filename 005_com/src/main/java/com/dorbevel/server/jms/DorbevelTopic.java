/*
 * Describes a named topic that is read from or written to XML configuration. One constructor reads
 * the name, location, description and an optional persistence directory from a DOM node, and
 * resolves that directory against the configuration URL. writeTo prints the same attributes back
 * as a topic element. The persistence fields are transient, so serialization does not keep them.
 */
package com.dorbevel.server.jms;

import com.dorbevel.TextPageWriter;
import com.dorbevel.UrlResolver;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;

import javax.jms.Topic;

import org.w3c.dom.Node;

public class DorbevelTopic extends DorbevelDestination
  implements Topic, Serializable, TextPageWriter
{
  public static final long serialVersionUID = 6344655243L;
  protected String name;
  protected String location;
  protected String description;
  /**
   * The raw attribute value as written; persistencePath holds the resolved file path.
   */
  protected transient String persistenceDirectory;
  protected transient String persistencePath;

  public DorbevelTopic(String name)
  {
    this.name = name;
  }

  public DorbevelTopic(Node node, URL url)
   throws InstantiationException
  {
    this.name = XMLUtils.getAttributeValue(node, "name");
    this.location = XMLUtils.getAttributeValue(node, "location");
    this.description = XMLUtils.getAttributeValue(node, "description");
    // Name is the only required attribute; the check runs after all three attributes are read.
    if (this.name == null) {
      throw new InstantiationException("topic tag with missing name attribute");
    }

    this.persistenceDirectory = XMLUtils.getAttributeValue(node, "persistence-directory");

    // Without a URL the directory stays unresolved and persistencePath stays null.
    if ((this.persistenceDirectory != null) && (url != null)) {
      try
      {
        this.persistencePath = UrlResolver.resolve(url, this.persistenceDirectory).getFile();
      }
      catch (IOException e)
      {
        // A resolution failure becomes an InstantiationException carrying the IOException's
        // message.
        throw new InstantiationException((new StringBuffer("Invalid persistence-directory URL: ")).append(e.getMessage()).toString());
      }
    }
  }

  public DorbevelTopic(String name, String location)
  {
    this.name = name;
    this.location = location;
  }

  public String getTopicName()
  {
    return this.name;
  }

  public String getName()
  {
    return this.name;
  }

  public DorbevelTopic()
  {
  }

  public String toString()
  {
    return (new StringBuffer("[Topic: ")).append(this.name).append("]").toString();
  }

  public void writeTo(PrintWriter writer, String indent)
  {
    writer.print((new StringBuffer(String.valueOf(indent))).append("<topic").toString());
    // Values are XML-escaped, so quotes or angle brackets in them do not break the attribute.
    if (this.location != null) writer.print((new StringBuffer(" location=\"")).append(XMLUtils.escapeXml(this.location)).append("\"").toString());
    if (this.name != null) writer.print((new StringBuffer(" name=\"")).append(XMLUtils.escapeXml(this.name)).append("\"").toString());

    if (this.persistenceDirectory != null) writer.print((new StringBuffer(" persistence-directory=\"")).append(XMLUtils.escapeXml(this.persistenceDirectory)).append("\"").toString());

    // With a description the element gets a nested description child and a closing tag; without
    // one, the element is self-closing.
    if (this.description != null) {
      writer.println(">");
      writer.println((new StringBuffer(String.valueOf(indent))).append("\t<description>").append(XMLUtils.escapeXml(this.description)).append("</description>").toString());

      writer.println((new StringBuffer(String.valueOf(indent))).append("</topic>").toString());
    }
    else {
      writer.println(" />");
    }
  }
  public String getPersistencePath() {
    return this.persistencePath; }

  public void setPersistencePath(String path) {
    this.persistencePath = path; }

  public int getDestinationType()
  {
    return 2;
  }
}
