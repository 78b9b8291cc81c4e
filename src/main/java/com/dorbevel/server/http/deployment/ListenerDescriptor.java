/*
 * Holds the class name of one listener entry, read from a listener element's listener-class child
 * or given directly, and writes it back as a listener element.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ListenerDescriptor implements XmlWritable
{
  private String listenerClass;

  public String getListenerClass()
  {
    return this.listenerClass;
  }

  public void setListenerClass(String listenerClass) {
    this.listenerClass = listenerClass;
  }

  public void writeXml(PrintWriter pw, String indent)
  {
    pw.println(new StringBuffer().append(indent).append("<listener>").toString());
    // Written without a null check, so the class name is expected to be set before output.
    pw.println(new StringBuffer().append(indent).append("\t<listener-class>").append(XMLUtils.escapeXml(this.listenerClass)).append("</listener-class>").toString());
    pw.println(new StringBuffer().append(indent).append("</listener>").toString());
  }

  public String toString()
  {
    return this.listenerClass;
  }

  public ListenerDescriptor(String listenerClass)
  {
    this.listenerClass = listenerClass;
  }
  public ListenerDescriptor(Node domElement) throws InstantiationException {
    // Only the listener-class child is read; other children are ignored and parsing fails when
    // this one is absent.
    this.listenerClass = XMLUtils.getChildStringValue(domElement, "listener-class");
    if (this.listenerClass == null)
      throw new InstantiationException("listener tag with missing listener-class subtag");
  }
}
