/*
 * Models one web context-param: its name, the value from the assembly descriptor, an optional
 * description, and an optional mapped value that overrides the value at deployment. writeXml
 * writes the standard context-param element with the original value. writeMapping writes a
 * context-param-mapping element with the value in effect, and readMappedValue fills the override
 * from a DOM node.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class ContextParam implements XmlWritable {
  private String paramName;
  private String paramValue;
  private String mappedValue;
  private String description;

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Returns the override when one is set, or else the original value. For example, with value "a"
   * and no mapping this gives "a"; after setMappedValue("b") it gives "b".
   */
  public String getMappedValue() {
    if (mappedValue != null)
      return mappedValue;

    return paramValue;
  }

  public void setParamValue(String paramValue) {
    this.paramValue = paramValue;
  }

  public ContextParam(String paramName, String paramValue, String description) {
    this.paramName = paramName;
    this.paramValue = paramValue;
    this.description = description;
  }


  public void setMappedValue(String mappedValue) {
    this.mappedValue = mappedValue;
  }

  public boolean hasMappedValue() {
    if (mappedValue == null)
      return false;

    return true;
  }

  public String getParamName() {
    return paramName;
  }

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }


  public void writeXml(PrintWriter out, String indent) {
    out.println(indent + "<context-param>");
    out.println(indent + "\t<param-name>" + XMLUtils.encode(paramName) + "</param-name>");
    out.println(indent + "\t<param-value>" + XMLUtils.encode(paramValue) + "</param-value>");

    if (description != null) {
      out.println(indent + "\t<description>" + XMLUtils.encode(description) + "</description>");
    }

    out.println(indent + "</context-param>");
  }


  /**
   * Uses getMappedValue, so a parameter with no override is written with its original value.
   */
  public void writeMapping(PrintWriter out, String indent) {
    out.println(indent + "<context-param-mapping name=\"" + XMLUtils.encode(paramName) + "\">" + XMLUtils.encode(getMappedValue())
        + "</context-param-mapping>");
  }



  public void readMappedValue(Node valueNode) {
    mappedValue = XMLUtils.getStringValue(valueNode);
  }
}
