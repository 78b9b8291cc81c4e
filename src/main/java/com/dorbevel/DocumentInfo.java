package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class DocumentInfo
implements XmlWritable
{
  private int xPos, yPos, width, height;
  private String path, exportPath, guiType;

  public void setPosition (int x, int y)
  {
    this.xPos = x;
    this.yPos = y;
  }

  public DocumentInfo ()
  {
  }

  public DocumentInfo (Node element)
  {
    try
    {
      this.xPos   = Integer.parseInt (XMLUtils.getAttribute (element,
                                                             "x-pos"));
      this.yPos   = Integer.parseInt (XMLUtils.getAttribute (element,
                                                             "y-pos"));
      this.width  = Integer.parseInt (XMLUtils.getAttribute (element,
                                                             "width"));
      this.height = Integer.parseInt (XMLUtils.getAttribute (element,
                                                             "height"));
    }
    catch (NumberFormatException e)
    {
    }
    this.path = XMLUtils.getAttribute (element, "path");
    this.exportPath = XMLUtils.getAttribute (element, "export-path");
    this.guiType = XMLUtils.getAttribute (element, "gui-type");
  }

  public String getGuiType ()
  {
    return ((this.guiType == null) ? "tabbed" : this.guiType);
  }

  public void setGuiType (String type)
  {
    this.guiType = type;
  }

  public int getXPos ()
  {
    return this.xPos;
  }

  public String getPath ()
  {
    return this.path;
  }

  public void setPath (String path)
  {
    this.path = path;
  }

  public int getHeight ()
  {
    return this.height;
  }

  public void setSize (int width, int height)
  {
    this.width  = width;
    this.height = height;
  }

  @Override
public void writeXml (PrintWriter writer, String prefix)
  throws IOException
  {
    writer.print (prefix + "<document");
    if (this.width > 0)
      writer.print (" width=\"" + this.width + "\"");

    if (this.height > 0)
      writer.print (" height=\"" + this.height + "\"");

    if (this.xPos > 0)
      writer.print (" x-pos=\"" + this.xPos + "\"");

    if (this.yPos > 0)
      writer.print (" y-pos=\"" + this.yPos + "\"");

    if (this.path != null)
      writer.print (" path=\"" + XMLUtils.escapeXml (this.path) + "\"");

    if (this.exportPath != null)
      writer.print (" export-path=\"" + XMLUtils.escapeXml (this.exportPath) +
                    "\"");

    if (this.guiType != null)
      writer.print (" gui-type=\"" + XMLUtils.escapeXml (this.guiType) + "\"");

    writer.println (">");
    writer.println (prefix + "</document>");
  }

  public int getWidth ()
  {
    return this.width;
  }

  public String getExportPath ()
  {
    return this.exportPath;
  }

  public void setExportPath (String exportPath)
  {
    this.exportPath = exportPath;
  }

  public int getYPos ()
  {
    return this.yPos;
  }
}
