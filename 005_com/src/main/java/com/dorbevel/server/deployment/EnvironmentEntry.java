/*
 * Models one environment entry read from an XML element. The constructor takes the name, type,
 * default value and description from child elements, and rejects a missing name, a missing type or
 * an unsupported type. A mapping element can later supply a runtime value through
 * parseRuntimeValue. That value then overrides the default in getTypedValue, toString and
 * writeOrionXml. parseValue turns the chosen string into a wrapper object of the declared type,
 * and populateEnvironment applies this to a list of entries, filling a map keyed by entry name.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.TextPageWriter;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvironmentEntry
  extends AbstractDescribable
  implements TextPageWriter
{
  /**
   * Default value from env-entry-value; it may stay null because that child is optional.
   */
  protected String value;
  protected String type;

  /**
   * Set only by parseRuntimeValue; when non-null it takes precedence over value.
   */
  protected String runtimeValue;
  

  public EnvironmentEntry( Node node )
    throws InstantiationException
  {
    String name1;
    NodeList nodes = node.getChildNodes();

    // The flags record only that a child appeared, whatever its content.
    boolean foundName = false;
    boolean foundType = false;

    if ( nodes != null )
    {
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Node child = nodes.item(i);
        
        name1 = child.getNodeName();
        
        // Children that XMLUtils.isComment reports by node name are skipped before their text is
        // read.
        if ( XMLUtils.isComment( name1 ) )
          continue;

        String content = XMLUtils.getStringValue( child );
        
        if ( name1.equals( "env-entry-name" ) )
        {
          setName( content );
          foundName = true;
        }
        else if ( name1.equals( "env-entry-value" ) )
          value = content;
        else if ( name1.equals( "env-entry-type" ) )
        {
          type = content;
          foundType = true;
        }
        else if ( name1.equals( "description" ) )
          setDescription( content );
      }
    }

    // The name is checked first so that the type error message can include it.
    if ( !foundName )
      throw new InstantiationException( "env-entry with missing env-entry-name subtag" );

    // env-entry-value is optional
    
    if ( !foundType )
      throw new InstantiationException( "env-entry '" + getName() + "' lacks an env-entry-type subtag" );

    String realType = type;
    
    // Only these nine wrapper types are accepted, the same set parseValue converts. For example,
    // "int" or "java.lang.Object" fails here at parse time rather than at lookup.
    if ( !realType.equals( "java.lang.Boolean" ) && 
        !realType.equals( "java.lang.String" ) && 
        !realType.equals( "java.lang.Integer" ) && 
        !realType.equals( "java.lang.Double" ) && 
        !realType.equals( "java.lang.Byte" ) && 
        !realType.equals( "java.lang.Short" ) &&
        !realType.equals( "java.lang.Long" ) &&
        !realType.equals( "java.lang.Character" ) &&
        !realType.equals( "java.lang.Float" ) )
      throw new InstantiationException( "Invalid env-entry-type for env-entry '" + getName() + "': '" +
        realType + "', legal values are: 'java.lang.Boolean', "  +
        "'java.lang.String', 'java.lang.Integer', 'java.lang.Double', " +
        "'java.lang.Byte', 'java.lang.Short', 'java.lang.Long', " +
        "'java.lang.Character' and 'java.lang.Float'" );
  }

  public Object getTypedValue()
    throws InstantiationException
  {
    // The runtime value wins over the default: with value "10", a mapping of "20" and type
    // java.lang.Integer, the result is Integer 20.
    return parseValue( "env-entry", "env-entry-type", getName(), type, runtimeValue == null ? value : runtimeValue );
  }
  
  public static Object parseValue( String entryTypeName, String entryTypeTypeName, String entryName, String type, String value )
    throws InstantiationException
  {
    // A missing value is an error even for String entries. A null type returns the raw string
    // unconverted, which only static callers can reach, since the constructor demands a type.
    if ( value == null )
      throw new InstantiationException( "Value not set" );

    if ( type == null )
      return value;
      
    try
    {

      // Boolean.valueOf never throws: anything other than a case-insensitive "true", such as
      // "yes", yields false.
      if ( type.equals( "java.lang.Boolean" ) )
        return Boolean.valueOf( value );
      else if ( type.equals( "java.lang.String" ) )
        return value;
      else if ( type.equals( "java.lang.Integer" ) )
        return Integer.valueOf( value );
      else if ( type.equals( "java.lang.Double" ) )
        return Double.valueOf( value );
      else if ( type.equals( "java.lang.Byte" ) )
        return Byte.valueOf( value );
      else if ( type.equals( "java.lang.Short" ) )
        return Short.valueOf( value );
      else if ( type.equals( "java.lang.Long" ) )
        return Long.valueOf( value );
      else if ( type.equals( "java.lang.Character" ) )
      {
        // Exactly one character is required: "" and "ab" both fail.
        if ( value.length() == 0 )
          throw new InstantiationException( "No value specified for java.lang.Character env-entry '" + entryName + "'" );

        if ( value.length() > 1 )
          throw new InstantiationException( "Invalid value specified for java.lang.Character env-entry '" + entryName + "': '" + value + "'" );

        return new Character( value.charAt( 0 ) );
      }
      else if ( type.equals( "java.lang.Float" ) )
        return Float.valueOf( value );
      else
      {
        throw new InstantiationException( "Unknown " + entryTypeTypeName + " for " + entryTypeName + " " + entryName + ": '" + type + "'" );
      }
    }
    catch ( NumberFormatException nfe )
    {
      // Number parse failures surface as InstantiationException naming the value, for example "4x"
      // for java.lang.Integer or "300" for java.lang.Byte.
      throw new InstantiationException( "Invalid numeric value: " + value );
    }
  }


  /**
   * Writes the standard descriptor form using only the default value, never the runtime value. A
   * missing name, type or value falls back to "unnamed", java.lang.String or an empty element.
   */
  public void writeTo( PrintWriter out, String indent )
  {
    out.println( indent + "<env-entry>" );

    if ( getDescription() != null )
      out.println( indent + "\t<description>" + XMLUtils.escapeXml( getDescription() ) + "</description>" );

    if ( getName() != null )
      out.println( indent + "\t<env-entry-name>" + XMLUtils.escapeXml( getName() ) + "</env-entry-name>" );
    else
      out.println( indent + "\t<env-entry-name>unnamed</env-entry-name>" );

    if ( type != null )
      out.println( indent + "\t<env-entry-type>" + XMLUtils.escapeXml( type ) + "</env-entry-type>" );
    else
      out.println( indent + "\t<env-entry-type>java.lang.String</env-entry-type>" );

    if ( value != null )
      out.println( indent + "\t<env-entry-value>" + XMLUtils.escapeXml( value ) + "</env-entry-value>" );
    else
      out.println( indent + "\t<env-entry-value></env-entry-value>" );

    out.println( indent + "</env-entry>" );
  }
  

  public void parseRuntimeValue( Node node ) throws InstantiationException
  {
    // Body text is preferred; the value attribute is read only when the body yields null.
    runtimeValue = XMLUtils.getStringValue( node );
    
    if ( runtimeValue == null )
    {
      runtimeValue = XMLUtils.getAttributeValue( node, "value" );
      
      if ( runtimeValue == null )
        throw new InstantiationException( "env-entry-mapping '" + getName() + "' must contain a body (value)" );
      
    }
  }
  
  public void writeOrionXml( PrintWriter out, String indent )
  {
    out.println( indent + toString() );
  }
  
  
  public String toString()
  {
    // Builds the mapping element that writeOrionXml prints, escaping the name and the effective
    // value.
    return "<env-entry-mapping name=\"" +
      XMLUtils.escapeXml( getName() ) + "\">" +
      XMLUtils.escapeXml( runtimeValue == null ? value : runtimeValue ) +
      "</env-entry-mapping>";
    
  }

  public boolean hasRuntimeValue()
  {
    if ( runtimeValue != null ) 
      return true;

    return false;
  }

  public static void populateEnvironment( Map environment, List envEntries )
    throws InstantiationException
  {
    // Entries are applied in list order, so a repeated name keeps the last typed value. The first
    // conversion failure aborts with the map partly filled.
    for (Iterator i = envEntries.iterator(); i.hasNext(); )
    {
      EnvironmentEntry e = (EnvironmentEntry)i.next();
      environment.put( e.getName(), e.getTypedValue() );
    }
  }
  
}
