/*
 * Models one config-property entry of a connector descriptor, built either from arguments or by
 * walking a config-property DOM element, and written back as descriptor XML by _fy. It also keeps
 * a separate runtime value, set from a runtime deployment element by _yub or directly by _vp,
 * which overrides the descriptor value. _vo converts whichever value wins using the stored type,
 * and _ytb emits the runtime form only when that override actually differs from the descriptor
 * value.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel._na;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationProperty extends AbstractDescribable implements _na 
{  
	private String type;
	private String value;
  /**
   * Null means no runtime override exists, so _vo falls back to value and _ytb writes nothing.
   */
  private String runtimeValue; 
  
  public ConfigurationProperty(String name, String description, String type, String value) 
  {
		_ba( name );
		_by( description );
    
    _hd( type );
    
		this.value = value;
  }
    
  /**
   * Each element child is mapped onto one field, and any child name outside the four accepted ones
   * aborts construction with InstantiationException.
   */
  public ConfigurationProperty(Node node) throws InstantiationException 
  {
  	NodeList children = node.getChildNodes();
    
  	if ( children != null )
    {
      for (int i = 0; i < children.getLength (); ++i)
      {
        
        Node child = children.item(i);
        
        String nodeName = child.getNodeName();
        
        // Children for which XMLUtils._dob returns true are skipped before any text is read or any
        // name is checked.
        if (XMLUtils._dob(nodeName))
          continue;
        
        String text  = XMLUtils.getStringValue (child);
        
        if (nodeName.equals("description"))
        {
          _by(text);
        }
        else if (nodeName.equals("config-property-name"))
        {
        	_ba(text);
        }
        else if (nodeName.equals("config-property-type"))
        {
          type = text;
        }
        else if (nodeName.equals("config-property-value"))
        {
          value = text;
        }
        else
        {
          throw new InstantiationException ("Unknown config-property subtag: " + nodeName);
        }
      }
    }
  }
    
  public void _fy(PrintWriter pw, final String INDENT) 
  {
		pw.println( INDENT + "<config-property>" );
    
    // Each element is written only when its value is non-null, so a property parsed without, say,
    // a type is written back without an empty type tag.
    if (_bu() != null)
    {
  		pw.println( INDENT + "\t<description>" + XMLUtils._fz(_bu()) + "</description>" );
    }
    
    if (_av() != null)
    {
      pw.println (INDENT + "\t<config-property-name>" + XMLUtils._fz(_av()) + "</config-property-name>");
    }
    
    if (type != null)
    {
  		pw.println( INDENT + "\t<config-property-type>" + XMLUtils._fz(type) + "</config-property-type>");
    }
    
    if (value != null)
    {
      pw.println( INDENT + "\t<config-property-value>" + XMLUtils._fz(value) + "</config-property-value>");
    }
    
		pw.println( INDENT + "</config-property>" );
  }
    
  public String _au() 
  {
    return this.type;
  }
  
  /**
   * Example: value "5" and runtimeValue "10" pass "10" to EnvironmentEntry._vo; with runtimeValue
   * null, "5" is passed.
   */
  public Object _vo (  )
    throws InstantiationException
  {
    // The runtime value takes precedence over the value from ra.xml.
    
    return EnvironmentEntry._vo("config-property", "config-property-type", 
      _av(), type, (runtimeValue == null ? value : runtimeValue));
  }

  public void _nl(String value)
  {
    this.value = value;
  }
  
  public void _hd(String type)
  {
  	this.type = type;
  }
  
  public void _vp(String runtimeValue)
  {
    this.runtimeValue = runtimeValue;
  }
  
  /**
   * Only the element text is taken here; the caller, ResourceAdapter._yub, has already matched
   * this property through the element's name attribute.
   */
  public void _yub(Node node)
  {
    String value = XMLUtils.getStringValue(node);
    
    this.runtimeValue = value;
  }
  
  public void _ytb(PrintWriter pw, String indent)
  {
    // Only write out the runtime value if it is different from the
    // non-runtime value.
    
    if (runtimeValue == null || (value != null && value.equals(runtimeValue)))
      return;
    
    // Example: value "5" with runtimeValue "5" returns early; runtimeValue "10" writes a
    // config-property element whose name attribute comes from _av() and whose body is "10".
    pw.println(indent + "<config-property name=\"" + XMLUtils._fz(_av()) + "\">" 
      + XMLUtils._fz(runtimeValue) + "</config-property>");
  }
}
