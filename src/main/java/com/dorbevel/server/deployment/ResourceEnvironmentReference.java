/*
 * Holds a resource-env-ref of a deployment: its name, type and description from the descriptor,
 * plus the location it is mapped to. The DOM constructor reads and checks the reference, parseNode
 * reads the location from a mapping node, and writeMapping writes that name and location back as a
 * mapping element. writeXml writes the descriptor form, and toString gives the name with its type.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.NodeList;

/**
 * 
 * Reference information if an application uses resource environment mappings.
 * Has only the name of the resource-env-ref and the mapped location
 * of the resource environment
 * 
 * There cannot be constructed a resource environment directly 
 * from the configuration. The resource must be mapped to a location,
 * where the application server can get it.
 * 
 */

public class ResourceEnvironmentReference
extends AbstractDescribable
implements XmlWritable
{
  protected String type;
  protected Object value;
  protected String location;

  // ######################################################################
  // GETTER 
  // ######################################################################

  public String getLocation()
  {
    return location;
  }

  public String getType() {
    return type;
  }
  
  // ######################################################################
  // SETTER 
  // ######################################################################
  
  public void setLocation(String location)
  {
    String oldLocation = this.location;
    this.location = location;
    firePropertyChange("location", oldLocation, location);
  }


  // ######################################################################
  // XML 
  // ######################################################################
  
  public void writeXml(PrintWriter out, String prefix)
  {
    out.println(prefix + "<resource-env-ref>");

    if(this.getDescription() != null)
    {
      out.println(prefix + "\t<description>" + XMLUtils.escapeXml(
          this.getDescription()) + "</description>");
    }

    if (getName() != null)
      out.println(prefix + "\t<resource-env-ref-name>" + XMLUtils.escapeXml(getName()) + "</resource-env-ref-name>");
    else 
      out.println(prefix + "\t<resource-env-ref-name>unnamed</resource-env-ref-name>");
    // A null type is written as javax.sql.DataSource, so the written element always has a type.
    if (type != null) 
      out.println(prefix + "\t<resource-env-ref-type>" + XMLUtils.escapeXml(type) + "</resource-env-ref-type>");
    else
      out.println(prefix + "\t<resource-env-ref-type>javax.sql.DataSource</resource-env-ref-type>");

    out.println(prefix + "</resource-env-ref>");
  }


  /**
   * Replaces the location with the mapping node's location attribute, or with null when the
   * attribute is absent; this setter path fires no property-change event.
   */
  public void parseNode(org.w3c.dom.Node loc)
  throws InstantiationException {
    location = XMLUtils.getAttribute(loc, "location");
  }
  
  public void writeMapping(PrintWriter out, String prefix)
  {
    // The element is resource-ref-mapping and carries a location attribute only when one is set.
    out.print(prefix + "<resource-ref-mapping name=\"" + XMLUtils.escapeXml(getName())+'"');
      
    if(location != null)
      out.print(" location=\"" + XMLUtils.escapeXml(location) + '"');

    out.println(" />");
  }

  public Object getValue()
  throws InstantiationException {
    return value;
  }

  /**
   * Example: name "jms/queue" with type "javax.jms.Queue" gives "jms/queue (type
   * javax.jms.Queue)".
   */
  public String toString() {
    return getName() + " (type " + type + ')';
  }

  // ######################################################################
  // CONSTRUCTION 
  // ######################################################################

  public ResourceEnvironmentReference()
  {}


  /**
   * Stores the type as given without any check, unlike the DOM constructor.
   */
  public ResourceEnvironmentReference(String name, String type)
    throws InstantiationException
  {
    setName(name);
    this.type = type;
  }

  /**
   * Strict parsing: any child name other than a comment, the name, the type or a description
   * aborts with "Unknown resource-env-ref tag". Name and type are checked after the loop, so their
   * order does not matter.
   */
  public ResourceEnvironmentReference(org.w3c.dom.Node loc)
  throws InstantiationException
  {
    NodeList nl = loc.getChildNodes();
    if(nl != null)
      for(int i = 0; i < nl.getLength(); i++)
      {
        org.w3c.dom.Node nd = nl.item(i);
        String name = nd.getNodeName();
		
        if (XMLUtils.isCommentName(name))
          continue;

        String v = XMLUtils.getStringValue(nd);
        if(name.equals("resource-env-ref-name"))
        {
          setName(v);
        }
        else if(name.equals("description"))
        {
          setDescription(v);
        }
	else if (name.equals("resource-env-ref-type"))
	  {
	    type = v;
	  }
        else
        {
          throw new InstantiationException("Unknown resource-env-ref tag: " + name);
        }
      }

    // Both the name and the type are required, and a reference without either is rejected here.
    if(getName() == null)
      throw new InstantiationException("resource-env-ref tag with missing resource-env-ref-name subtag");

    // must ensure, that the type will be set!
    if (type == null) 
      throw new InstantiationException("resource-env-ref tag with missing resource-env-ref-type subtag");

  }
}
