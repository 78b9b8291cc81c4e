/*
 * Keeps the GUI assembler's saved settings: window position and size, look and feel, the current
 * file and a list of document entries. Values arrive as root attributes through
 * applyDeploymentAttribute and as document child nodes through parseDeploymentNode. writeContent
 * turns the same fields back into an XML file with a gui-assembler root, and setters and getters
 * expose them between reading and writing.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.DocumentInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class XMLAssemblerConfig extends com.dorbevel.xml.XMLConfig
{
  private String lookAndFeel;
  private int x, y, width, height;
  private String currentFile;

  private java.util.List documents;

  public String getCurrentFile()
  {
    return currentFile;
  }

  public void setCurrentFile(String newCurrentFile)
  {
    currentFile = newCurrentFile;
  }

  public void applyDeploymentAttribute(String name, String value)
  {
    // Attribute names not listed here are ignored, and a geometry value that is not a decimal
    // integer makes parseInt throw NumberFormatException.
    if (name.equals("x-pos"))
      x = Integer.parseInt(value);
    else if (name.equals("y-pos"))
      y = Integer.parseInt(value);
    else if (name.equals("width"))
      width = Integer.parseInt(value);
    else if (name.equals("height"))
      height = Integer.parseInt(value);
    else if (name.equals("look-and-feel"))
      lookAndFeel = value;
    else if (name.equals("current-file"))
      currentFile = value;
  }

  public void parseDeploymentNode(Node node)
  {
    // Child nodes with any other name are skipped.
    if (node.getNodeName().equals("document"))
    {
      addDocument(new DocumentInfo(node));
    }
  }

  public void addDocument(DocumentInfo document)
  {
    if (documents == null)
      documents = new ArrayList();

    documents.add(document);
  }

  public void checkRootTag(String rootTagName)
  {
  }

  public void writeContent(PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");

    writer.println(
        "<!DOCTYPE gui-assembler PUBLIC \"-//Sample Vendor//DTD GUI Assembler Tool//EN\" \"http://www.sample-vendor.example/dtds/gui-assembler.dtd\">");

    writer.println();

    writeElement(writer, "");
  }

  public void writeElement(PrintWriter writer, String indent) throws IOException
  {
    writer.print(indent + "<gui-assembler");

    // Only positive geometry values are written
    if (width > 0)
      writer.print(" width=\"" + width + '"');

    if (height > 0)
      writer.print(" height=\"" + height + '"');

    // An x of 0 or -20 is left out, so when the file is read back into a new config, x keeps its
    // default of 0.
    if (x > 0)
      writer.print(" x-pos=\"" + x + '"');

    if (y > 0)
      writer.print(" y-pos=\"" + y + '"');

    // Text attributes pass through escapeXml, since a look-and-feel name or a file path may
    // contain characters such as quotes or ampersands.
    if (lookAndFeel != null)
      writer.print(
          " look-and-feel=\"" + com.dorbevel.xml.XMLUtils.escapeXml(lookAndFeel)
          + '"');

    if (currentFile != null)
      writer.print(
          " current-file=\"" + com.dorbevel.xml.XMLUtils.escapeXml(currentFile)
          + '"');

    writer.println(">");

    // Documents are written one level deeper, indented by an extra tab.
    if (documents != null)
      com.dorbevel.xml.XMLUtils.writeElements(documents, writer, indent + '\t');

    writer.println(indent + "</gui-assembler>");
  }

  public java.util.List getDocuments()
  {
    // The shared empty list returned when nothing has been added cannot be modified, so new
    // documents must go through addDocument.
    if (documents == null)
      return Collections.EMPTY_LIST;
    else
      return documents;
  }

  public void setDocuments(List newDocuments)
  {
    documents = newDocuments;
  }

  public String getLookAndFeel()
  {
    return lookAndFeel;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public int getPositionX()
  {
    return x;
  }

  public int getPositionY()
  {
    return y;
  }

  public void setLookAndFeel(String s)
  {
    lookAndFeel = s;
  }

  public void setPosition(int newX, int newY)
  {
    x = newX;
    y = newY;
  }

  public void setSize(int newWidth, int newHeight)
  {
    width = newWidth;
    height = newHeight;
  }

  public XMLAssemblerConfig()
  {
    super(null);
  }
}
