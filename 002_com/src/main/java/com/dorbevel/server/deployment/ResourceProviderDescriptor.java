/*
 * Builds a resource-provider description from a DOM element and writes it back out as XML. The
 * constructor reads the name and class attributes, then walks the child elements, collecting
 * property name/value pairs and a description. _fy later prints the same shape, with the
 * properties as nested property tags.
 */
package com.dorbevel.server.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceProviderDescriptor extends AbstractDescribable implements _na {
  private String className;
  /**
   * Created lazily on the first property tag, so it stays null, and getProperties returns null,
   * when the element has none; a repeated property name overwrites the earlier value.
   */
  private Map properties;
  
  public ResourceProviderDescriptor() {
  }

  public ResourceProviderDescriptor(Node node) throws InstantiationException
  {
    _ba(XMLUtils._gc(node,"name"));
    className = XMLUtils._gc(node,"class");
    
    NodeList l = node.getChildNodes();
    if( l != null ) {
      for( int i=0;i<l.getLength();i++ ) {
        Node n = l.item(i);
        String name = n.getNodeName();
        if( XMLUtils._dob(name) )
          continue;
        if( name.equals("property") ) { 
          String pName = XMLUtils._gc(n,"name");
          String pValue = XMLUtils._gc(n,"value");
          // Both attributes are required, so a property tag lacking either one aborts the whole
          // parse.
          if( pName == null )
            throw new InstantiationException("property tag with missing name attribute");
          if( pValue == null )
            throw new InstantiationException("property tag with missing value attribute");
          if( properties == null )
            properties = new HashMap();
          properties.put(pName,pValue);
        } else if( name.equals("description") )
          _by(XMLUtils.getStringValue(n));
        else
          throw new InstantiationException("Unknown property subtag: "+name);
      }
    }
  }
  
  public String _av() {
    // Falls back to the class name when no inherited value is set; because getClassName turns a
    // missing class into an empty string, a provider with neither yields "" rather than null.
    return super._av()==null?getClassName():super._av(); 
  }
  public String getClassName() { return className==null?"":className; }

  public Map getProperties() { return properties;}
  
  public void _fy(PrintWriter w,String ind)
        throws IOException
  {
    w.print(ind+"<resource-provider");
    if( _av()!=null )
	  w.print(" name=\""+XMLUtils._fz(_av())+"\"");
    w.print(" class=\""+XMLUtils._fz(getClassName())+"\"");
    w.println(">");

    if( _bu()!=null )
      w.println(ind+"	<description>"+XMLUtils._fz(_bu())+"</description>");

    if( properties != null )
      XMLUtils._jmb(properties,"property",w,"name","value",ind+"	");
    
    w.println(ind+"</resource-provider>");
  }
  
}
