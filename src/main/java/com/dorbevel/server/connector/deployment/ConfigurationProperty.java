/*
 * Models one config-property of a resource adapter, built either from a DOM element or from
 * explicit values, and written back out as a config-property element. Besides its declared type
 * and value it can hold a runtime value, set from the deployment file through loadRuntimeValue or
 * directly through setRuntimeValue. toEnvironmentEntry converts the runtime value when one is set
 * and the declared value otherwise. writeOverride emits the runtime value only when it differs
 * from the declared one.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.server.deployment.EnvironmentEntry;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigurationProperty
  extends AbstractDescribable
  implements XmlWritable
{
  private String type;
  private String value;
  /**
   * Deployment-time value; when non-null it takes precedence over value in toEnvironmentEntry and
   * is the only value writeOverride writes.
   */
  private String runtimeValue;

  /**
   * Each child element is written only when its field is non-null, so a property with only a name
   * yields just the name element inside the wrapper.
   */
  public void writeXml (PrintWriter out, String tabs)
  {
    out.println (tabs + "<config-property>");
    if (getDescription () != null)
      out.println (tabs + "\t<description>" + XMLUtils.escapeXml (getDescription ()) + "</description>");
    if (getName () != null)
      out.println (tabs + "\t<config-property-name>" + XMLUtils.escapeXml (getName ()) + "</config-property-name>");
    if (type != null)
      out.println (tabs + "\t<config-property-type>" + XMLUtils.escapeXml (type) + "</config-property-type>");
    if (value != null)
      out.println (tabs + "\t<config-property-value>" + XMLUtils.escapeXml (value) + "</config-property-value>");
    out.println (tabs + "</config-property>");
  }



  public String getType ()
  {
    return this.type;
  }

  public Object toEnvironmentEntry ()
    throws InstantiationException 
  {
    // Example: declared "5" with runtime "10" converts "10"; with no runtime value it converts
    // "5". The declared type string picks the conversion.
    return EnvironmentEntry.convertValue ("config-property", "config-property-type", this.getName (), this.type, (this.runtimeValue == null) ? this.value : this.runtimeValue);
  }

  public String getValue ()
  {
    return value;
  }

  public void setValue (String value)
  {
    this.value = value;
  }

  public void setType (String type)
  {
    this.type = type;
  }

  public void setRuntimeValue (String runtimeValue)
  {
    this.runtimeValue = runtimeValue;
  }

  public void loadRuntimeValue (Node node)
  {
    this.runtimeValue = XMLUtils.getStringValue (node);
  }


  public void writeOverride (PrintWriter writer, String indent)
  {
    // Declared "5" with runtime "5" writes nothing; runtime "10" writes the element; a null
    // declared value with any runtime value also writes it.
    if ((this.runtimeValue != null) && (this.value == null || !this.value.equals (this.runtimeValue)))
      writer.println (indent + "<config-property name=\"" + this.getName () + "\">" + XMLUtils.escapeXml (this.runtimeValue) + "</config-property>");
  }

  public ConfigurationProperty (final String name, final String description, final String type, String value)
  {
    super ();
    setName (name);
    setDescription (description);
    setType (type);
    // The runtime value starts as null, so toEnvironmentEntry uses this declared value until a
    // runtime value is set.
    this.value = value;
  }

  public ConfigurationProperty (Node node)
    throws InstantiationException
  {
    super ();
    NodeList nodes = node.getChildNodes ();
    if (nodes != null)
      for (int i = 0; i < nodes.getLength (); i++)
      {
	// The parameter variable is reused for each child, so the original node is no longer reachable
	// after this point.
	node = nodes.item (i);
	String subTagName = node.getNodeName ();
	if (XMLUtils.isCommentName (subTagName))
	  continue;

	// A repeated subtag overwrites the earlier value, so the last occurrence wins.
	String subTagValue = XMLUtils.getStringValue (node);
	if (subTagName.equals ("description"))
	  setDescription (subTagValue);
	else if (subTagName.equals ("config-property-name"))
	  setName (subTagValue);
	else if (subTagName.equals ("config-property-type"))
	  type = subTagValue;
	else if (subTagName.equals ("config-property-value"))
	  value = subTagValue;
	else
	  throw new InstantiationException ("Unknown config-property subtag: " + subTagName);
      }
  }

}
