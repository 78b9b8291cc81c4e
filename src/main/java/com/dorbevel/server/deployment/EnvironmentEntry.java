/*
 * Holds one env-entry of a deployment: its name, declared type, the value from the descriptor and
 * an optional runtime value from a mapping. The DOM constructor reads the entry and requires a
 * name and one of nine wrapper types, and parseBody later takes the runtime value from an
 * env-entry-mapping node. resolveValue prefers the runtime value and converts it through
 * convertValue, and putEntries uses it to fill a map keyed by entry name. writeXml always writes
 * the descriptor value, while toString and writeMapping show the runtime value when one is set.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Metadata definition of environment entries
 * for an EJB or Web deployment.
 */

public class EnvironmentEntry extends AbstractDescribable implements XmlWritable
{

  /**
   * Value as given in the env-entry-value element; stays null when that element is absent.
   */
  protected String value;
  protected String type;
  /**
   * Override from an env-entry-mapping; when non-null it wins over value in resolveValue and
   * toString.
   */
  protected String runtimeValue;

  /**
   * Picks runtimeValue if set, else value, and converts it to the declared type; throws "Value not
   * set" when both are null.
   */
  public Object resolveValue()
    throws InstantiationException
    {
      return EnvironmentEntry.convertValue("env-entry", "env-entry-type", getName(), type, runtimeValue == null ? value : runtimeValue);
    }


  /**
   * Turns a string into an object of the named wrapper type, using the two description arguments
   * only in error text. Example: type "java.lang.Integer" with "42" gives Integer 42, while "4x2"
   * raises NumberFormatException, reported as "Invalid numeric value: 4x2".
   */
  public static Object convertValue(String parentElementDescription, String typeElementDescription, String entryName, String type, String value)
    throws InstantiationException
    {
      
      if (value == null)
        throw new InstantiationException("Value not set");

      // A null type means no conversion, so the raw string itself is returned.
      if (type == null)
        return value;

      try
                {
                    // Boolean.valueOf never fails: any text other than "true" (case ignored), such
                    // as "yes", yields false.
                    if (type.equals("java.lang.Boolean"))
                        return Boolean.valueOf(value);
                    else if (type.equals("java.lang.String"))
                        return value;
                    else if (type.equals("java.lang.Integer"))
                        return Integer.valueOf(value);
                    else if (type.equals("java.lang.Double"))
                        return Double.valueOf(value);
                    else if (type.equals("java.lang.Byte"))
                        return Byte.valueOf(value);
                    else if (type.equals("java.lang.Short"))
                        return Short.valueOf(value);
                    else if (type.equals("java.lang.Long"))
                        return Long.valueOf(value);
                    else if (type.equals("java.lang.Character"))
                        if (value.length() == 0)
                            throw new InstantiationException("No value specified for java.lang.Character env-entry '" + entryName + '\'');
                        else if (value.length() > 1)
                            throw new InstantiationException("Invalid value specified for java.lang.Character env-entry '" + entryName + "': '" + value + '\'');
                        else
                            return new Character(value.charAt(0));
                    else if (type.equals("java.lang.Float"))
                        return Float.valueOf(value);
                    else
                        throw new InstantiationException("Unknown " + typeElementDescription + " for " + parentElementDescription + ' ' + entryName
                                                         + ": '" + type + '\'');
                }
      catch (NumberFormatException e)
                {
                    // Every numeric parse failure lands here, so the message names the value but
                    // not the entry or type.
                    throw new InstantiationException("Invalid numeric value: " + value);
                }
    }


  /**
   * Writes the descriptor form, so a runtime value set by parseBody or setRuntimeValue is not
   * written here.
   */
  public void writeXml(PrintWriter out, String prefix)
  {
    out.println(prefix + "<env-entry>");

    if(this.getDescription() != null)
    {
      out.println(prefix + "\t<description>" + XMLUtils.escapeXml(
          this.getDescription()) + "</description>");
    }

    if(this.getName() != null)
    {
      out.println(prefix + "\t<env-entry-name>" + XMLUtils.escapeXml(this.getName())
                                                + "</env-entry-name>");
    }
    else
    {
      // A null name is written as the literal "unnamed" so the element is never left empty.
      out.println(prefix + "\t<env-entry-name>unnamed</env-entry-name>");
    }

    if (type != null)
      {
        out.println(prefix + "\t<env-entry-type>" + XMLUtils.escapeXml(type) + "</env-entry-type>");
      }
    else
      {
        // With no type the entry is written as java.lang.String, matching convertValue returning
        // the raw string for a null type.
        out.println(prefix + "\t<env-entry-type>java.lang.String</env-entry-type>");
      }

    if (value != null)
      {
        out.println(prefix + "\t<env-entry-value>"
            + XMLUtils.escapeXml(value) + "</env-entry-value>");
      }
    else
      {
        // A null value is written as an empty element.
        out.println(prefix + "\t<env-entry-value></env-entry-value>");
      }

    out.println(prefix + "</env-entry>");
  }


  public void parseBody(Node mappingNode)
    throws InstantiationException
    {
      // The element body is tried first; only if it yields null is the value attribute used, and a
      // mapping with neither fails.
      runtimeValue = XMLUtils.getStringValue(mappingNode);
      if (runtimeValue == null) {
          runtimeValue = XMLUtils.getAttribute(mappingNode, "value");
          if (runtimeValue == null) {
              throw new InstantiationException("env-entry-mapping '"
                                               + getName() + "' must contain a body (value)");
          }
      }
    }

  public void writeMapping(PrintWriter out, String prefix)
  {
    out.println(prefix + toString());
  }


  /**
   * Mapping form used by writeMapping; shows runtimeValue when set, else the descriptor value.
   */
  public String toString()
    {
      return "<env-entry-mapping name=\"" + XMLUtils.escapeXml(getName()) + "\">"
        + XMLUtils.escapeXml(runtimeValue == null ? value : runtimeValue) + "</env-entry-mapping>";
    }


  public boolean hasRuntimeValue()
    {
      return runtimeValue != null;
    }


  /**
   * Resolves each entry in list order into target under its name; a later entry with the same name
   * replaces an earlier one, and a failing entry stops the loop with earlier entries already
   * stored.
   */
  public static void putEntries(Map target, List entries)
    throws InstantiationException
    {
      for(Iterator i = entries.iterator(); i.hasNext();)
      {
        EnvironmentEntry entry = (EnvironmentEntry)i.next();
        target.put(entry.getName(), entry.resolveValue());
      }
    }

  // ######################################################################
  // Setters
  // ######################################################################

  public void setValue(String value)
  {
    String old = this.value;
    this.value = value;
    firePropertyChange("value", old, value);
  }

  /**
   * Sets the override that resolveValue and toString prefer over value.
   */
  public void setRuntimeValue(String value)
  {
    String old = this.runtimeValue;
    this.runtimeValue = value;
    firePropertyChange("value", old, value);
  }

  // ######################################################################
  // Getters
  // ######################################################################

  public String getType()
  {
    return type;
  }

  // ######################################################################
  // Setters
  // ######################################################################

  public void setType(String type)
  {
    String old = this.type;
    this.type = type;

    firePropertyChange("type", old, type);
  }


  // ######################################################################
  // INSTANTIATION
  // ######################################################################

  /**
   * Create a new environment entry with the given name, value, type and desc
   */

  public EnvironmentEntry(
    String name, String value, String type, String description)
  {
    // Assigns value and type directly, so no property-change events fire for them and the type is
    // not checked against the allowed list.
    setName(name);
    setDescription(description);
    this.value = value;
    this.type = type;
  }

  /**
   * Reads env-entry-name, env-entry-value, env-entry-type and description children; other element
   * names are ignored and a repeated element keeps the last one read.
   */
  public EnvironmentEntry(Node loc)
  throws InstantiationException
  {
    NodeList nl = loc.getChildNodes();
    boolean foundType = false, foundName = false;

    if(nl != null)
      for(int i = 0; i < nl.getLength(); i++)
      {
        org.w3c.dom.Node nd = nl.item(i);
        String name = nd.getNodeName();
		
        if (XMLUtils.isCommentName(name))
          continue;

        String v = XMLUtils.getStringValue(nd);

        if (name.equals("env-entry-name"))
        {
          foundName = true;
          setName(v);
        }
        else if(name.equals("env-entry-value"))
        {
          // Without an env-entry-value child, value stays null and resolveValue fails unless a
          // runtime value is supplied.
          value = v;
        }
        else if (name.equals("env-entry-type"))
        {
          foundType = true;
          this.type = v;
        }
        else if(name.equals("description"))
        {
          setDescription(v);
        }
      }
    // Name and type are checked only after all children are read, so their order in the element
    // does not matter.
    if (!foundName)
      throw new InstantiationException("env-entry with missing env-entry-name subtag");
    if (!foundType)
      throw new InstantiationException("env-entry '" + getName() + "' lacks an env-entry-type subtag");

    // only the standard wrapper types are allowed
    if (! (type.equals("java.lang.Boolean")
	   || type.equals("java.lang.String")
	   || type.equals("java.lang.Integer")
	   || type.equals("java.lang.Double")
	   || type.equals("java.lang.Byte")
	   || type.equals("java.lang.Short")
	   || type.equals("java.lang.Long")
	   || type.equals("java.lang.Character")
	   || type.equals("java.lang.Float")
	   )
	)
      throw new InstantiationException("Invalid env-entry-type for env-entry '" + getName() + "': '" + type + "', legal values are: 'java.lang.Boolean', 'java.lang.String', 'java.lang.Integer', 'java.lang.Double', 'java.lang.Byte', 'java.lang.Short', 'java.lang.Long', 'java.lang.Character' and 'java.lang.Float'");
  }

}
