/*
 * Holds one listener class name, read from a listener element's listener-class child and written
 * back as a listener element with the name escaped; toString returns the bare name.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ListenerEntry implements XmlWritable
{
  private String listenerClass;
  
  public void setListenerClass(String s)
  {
    this.listenerClass = s;
  }
  
  public String toString()
  {
    return this.listenerClass;
  }
  
  public ListenerEntry(String listenerClass)
  {
    this.listenerClass = listenerClass;
  }
  
  public ListenerEntry(Node e) throws InstantiationException
  {
    this.listenerClass = XMLUtils.getElementText(e, "listener-class");
    // A listener element without listener-class text fails construction instead of giving an entry
    // with a null name.
    if(this.listenerClass == null)
      throw new InstantiationException("listener tag with missing listener-class subtag");
  }
  
  public void writeXml(PrintWriter out, String indent)
  {
    out.println(indent + "<listener>");
    out.println(indent + "\t<listener-class>" + XMLUtils.escapeXml(this.listenerClass) + "</listener-class>");
    out.println(indent + "</listener>");
  }
  
  public String getListenerClass()
  {
    return this.listenerClass;
  }
}
