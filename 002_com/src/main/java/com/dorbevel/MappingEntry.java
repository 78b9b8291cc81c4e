/*
 * Holds a string key/value pair that reads itself from, and writes itself to, a small XML element
 * with one key child and one value child. Equality and hash code depend on the key alone, so two
 * MappingEntry objects with the same key but different values are equal.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MappingEntry
  implements XmlWritable,Map.Entry
{
  private String key="";
  private String value="";
  /**
   * Call this method to throw an exception if an unknown
   * subtag is encountered. This is a standard error message
   * formatter.
   */
  protected void failUnknownSubtag(String parent,Node n)
    throws InstantiationException
  {
    throw new InstantiationException (parent+" with unknown subtag: "+n.getNodeName());
  }


  public Object getValue(){
    return value;
  }
  public Object setValue(Object v){

        String old=value;
        value=v.toString();
        return old;
  }
  public String toString(){
    return getKey()+"="+getValue();
  }

  public int hashCode(){
    if(key==null)
      return 0;

    return key.hashCode();
  }

  public MappingEntry(){
  }

  public MappingEntry(Node definition,String tagName,String keyTag,String valueTag)
    throws InstantiationException{
    parseXml(definition,tagName,keyTag,valueTag);
  }

  public boolean equals(Object o){
    if (!(o instanceof MappingEntry)) return false;

    return ((MappingEntry)o).key.equals(key);
  }

  public Object getKey(){
    return key;
  }


  public void setKey(String newValue){
    key=newValue;
  }

  protected void writeExtra(PrintWriter writer,String indent)
  {
  }

  public void writeXml(PrintWriter writer,String indent)
    throws IOException
  {
    // Writes the default layout: a mapping element holding key and then value, with empty strings
    // standing in for null fields.
    writeXmlWith(writer,indent,"","","mapping","key","value",false);
  }

  /**
   * A null key or value is replaced by defKey or defValue, and the replacement stays in the field.
   * Both values are XML-encoded. valueFirst puts the value child before the key, and writeExtra
   * lets subclasses add children before the closing tag.
   */
  public void writeXmlWith(PrintWriter writer,String indent,String defKey,String defValue,
                           String parentTag,
                           String keyTag,
                           String valueTag,
                           boolean valueFirst)
  {
    if (key == null) {
      key = defKey;
    }
    if (value == null) {
      value = defValue;
    }
    writer.println(indent+"<"+parentTag+">");

    if (valueFirst) {
      writer.println(indent + "\t<" + valueTag + ">" + XMLUtils.encode(value) + "</" +
                     valueTag + ">");
    }

    writer.println(indent+"\t<"+keyTag+">"+XMLUtils.encode(key)+"</"+keyTag+">");

    if (!valueFirst) {
      writer.println(indent + "\t<" + valueTag + ">" + XMLUtils.encode(value) + "</" +
                     valueTag + ">");
    }

    writeExtra(writer,indent);
    writer.println(indent+"</"+parentTag+">");
  }

  /**
   * Both fields are cleared first so a missing child can be detected. Node names starting with
   * "#", such as text and comment nodes, are skipped, and any other unknown child fails. A later
   * duplicate child overwrites the earlier one.
   */
  public void parseXml(Node definition,String parent,String keyTag,String valueTag)
    throws InstantiationException
  {
    key=null;
    value=null;
    NodeList l=definition.getChildNodes();
    if (l!=null)for(int i=0;i<l.getLength();i++)
    {
      String name=l.item(i).getNodeName();
      if (name.startsWith("#")) continue;
      else if(name.equals(keyTag)) setKey(XMLUtils.getStringValue(l.item(i)));
      else if(name.equals(valueTag)) setValue(XMLUtils.getStringValue(l.item(i)));
      else failUnknownSubtag(parent,l.item(i));
    }
    if (key==null) throw new InstantiationException("Missing '"+keyTag+"' subtag in "+parent+" tag");
    if (value==null) throw new InstantiationException("Missing '"+valueTag+"' subtag in "+parent+" tag");
  }

}
