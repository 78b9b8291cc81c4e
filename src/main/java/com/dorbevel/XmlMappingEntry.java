/*
 * A key/value pair read from and written to XML. parseTag fills the key and value from child
 * elements whose names the caller supplies, skips DOM nodes whose names start with "#" such as
 * text and comments, and passes any other child to unknownSubtag, which subclasses may override.
 * writeXml emits the pair with configurable tag names, element order and defaults, then calls the
 * writeExtra hook for subclass content. Equality and hashCode use only the key.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlMappingEntry implements XmlWritable, Map.Entry {
  private String key;
  private String value;

  public void parseTag(Node node, String tagName, String keyName, String valueName) throws InstantiationException {
    NodeList nl = node.getChildNodes();

    if (nl != null)
      for (int i = 0; i < nl.getLength(); i++) {
        String name = nl.item(i).getNodeName();

        // When a subtag repeats, the last occurrence wins.
        if (!name.startsWith("#")) {
          if (name.equals(keyName))
            setKey(XMLUtils.getStringValue(nl.item(i)));
          else if (name.equals(valueName))
            setValue(XMLUtils.getStringValue(nl.item(i)));
          else
            unknownSubtag(tagName, nl.item(i));
        }
      }

    // These checks catch missing subtags only when the fields start null, as with the Node
    // constructor; the no-arg constructor's empty strings would pass.
    if (key == null)
      throw new InstantiationException("Missing '"+keyName+"' subtag in "+tagName+" tag");

    if (value == null)
      throw new InstantiationException("Missing '"+valueName+"' subtag in "+tagName+" tag");
  }

  protected void unknownSubtag(String tagName, Node subtag) throws InstantiationException {
    throw new InstantiationException(tagName+" with unknown subtag: "+subtag.getNodeName());
  }

  public Object getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Object getValue() {
    return value;
  }

  /**
   * Stores newValue's string form and returns the previous value; a null argument throws
   * NullPointerException.
   */
  public Object setValue(Object newValue) {
    Object oldValue = value;

    value = newValue.toString();

    return oldValue;
  }

  /**
   * Null fields are replaced by the defaults and those defaults stay in the entry afterwards.
   * reorderValue writes the value element first; otherwise key "a" and value "b" give <mapping>,
   * then <key>a</key>, then <value>b</value>, each child one tab deeper than indent.
   */
  public void writeXml(PrintWriter writer, String indent, String keyDefault, String valueDefault, String tagName, String keyName, String valueName, boolean reorderValue) {
    if (key == null)
      key = keyDefault;

    if (value == null)
      value = valueDefault;

    writer.println(indent+'<'+tagName+'>');

    if (reorderValue)
      writer.println(indent+"\t<"+valueName+'>'+XMLUtils.escapeXml(value)+"</"+valueName+'>');

    writer.println(indent+"\t<"+keyName+'>'+XMLUtils.escapeXml(key)+"</"+keyName+'>');

    if (!reorderValue)
      writer.println(indent+"\t<"+valueName+'>'+XMLUtils.escapeXml(value)+"</"+valueName+'>');

    writeExtra(writer, indent);

    writer.println(indent+"</"+tagName+'>');
  }

  public void writeXml(PrintWriter writer, String indent) throws IOException {
    writeXml(writer, indent, "", "", "mapping", "key", "value", false);
  }

  /**
   * Two entries are equal when their keys are equal, whatever their values.
   */
  public boolean equals(Object o) {
    if (!(o instanceof XmlMappingEntry))
      return false;

    XmlMappingEntry e = (XmlMappingEntry) o;

    return e.key.equals(key);
  }
  
  public int hashCode() {
    // A null key hashes to 0, which keeps hashCode consistent with key-only equality.
    if (key == null)
      return 0;
      
    return key.hashCode();
  }

  protected void writeExtra(PrintWriter writer, String indent) {
  }

  public String toString() {
    return getKey() + "=" + getValue();
  }

  private final void initFields() {
    key = "";
    value = "";
  }

  public XmlMappingEntry() {
    initFields();
  }

  /**
   * Unlike the no-arg constructor, this one skips initFields, so a missing subtag leaves a null
   * field and is reported.
   */
  public XmlMappingEntry(Node node, String tagName, String keyName, String valueName) throws InstantiationException {
    parseTag(node, tagName, keyName, valueName);
  }
}
