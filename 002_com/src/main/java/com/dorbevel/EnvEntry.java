/*
 * Holds one environment entry: a name, a string value, a declared wrapper-type name and a
 * description. It can be built directly or parsed from an env-entry element, and a separate
 * mapping element can supply a mappedValue that overrides the declared value. getObject converts
 * the active value to the declared type through createEnvValue, and addEntriesToMap does this for
 * a whole list. writeXml writes the declaration, while toString and writeMappingXml write the
 * mapping element.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvEntry
      extends AbstractDescribable
      implements XmlWritable
{
   public EnvEntry( String name, String value, String type, String descr )
   {
      setClassName( name );
      setDescription( descr );
      this.value = value;
      this.type = type;
   }

   /**
    * Unknown child elements are skipped rather than rejected. A repeated child overwrites the
    * value read earlier for it.
    */
   public EnvEntry( Node element )
   throws InstantiationException
   {
      boolean hasEntryName = false;
      boolean hasEntryType = false;

      NodeList children = element.getChildNodes();

      if ( children != null )
      {
         for ( int i=0; i < children.getLength(); i++ )
         {
            org.w3c.dom.Node node = children.item(i);
            String name = node.getNodeName();

            if ( XMLUtils.isIgnorableNodeName( name ) )
               continue;

            String value = XMLUtils.getStringValue( node );

            if ( name.equals( "env-entry-name" ) )
            {
               setClassName( value );

               hasEntryName = true;
            }
            else if ( name.equals( "env-entry-value" ) )
               this.value = value;

            else if ( name.equals( "env-entry-type" ) )
            {
               type = value;
               hasEntryType = true;
            }
            else if ( name.equals( "description" ) )
               setDescription( value );

         }
      }

      // The name and type checks run after the loop, so the order of child elements does not
      // matter.
      if ( !hasEntryName )
         throw new InstantiationException( "env-entry with missing " +
               "env-entry-name subtag" );

      if ( !hasEntryType )
         throw new InstantiationException( "env-entry '"+getName ()
                    +"' lacks an env-entry-type subtag" );

      java.lang.String TYPE = type;

      // Only the nine wrapper type names below are accepted, matched exactly and case-sensitively.
      // For example, "int" or "java.lang.integer" is rejected even though createEnvValue would
      // also reject them later. A missing env-entry-value is not checked here; it fails later in
      // getObject.
      if( !(
             TYPE.equals( "java.lang.Boolean" )
          || TYPE.equals( "java.lang.String" )
          || TYPE.equals( "java.lang.Integer" )
          || TYPE.equals( "java.lang.Double" )
          || TYPE.equals( "java.lang.Byte" )
          || TYPE.equals( "java.lang.Short" )
          || TYPE.equals( "java.lang.Long" )
          || TYPE.equals( "java.lang.Character" )
          || TYPE.equals( "java.lang.Float" )
         )
        )
      {
         throw new InstantiationException
         (
            "Invalid env-entry-type for env-entry '"+getName ()+"': '"+TYPE
                .toString()
              +"', legal values are: 'java.lang.Boolean', "
              +"'java.lang.String', 'java.lang.Integer', 'java.lang.Double', "
              +"'java.lang.Byte', 'java.lang.Short', 'java.lang.Long', "
              +"'java.lang.Character' and 'java.lang.Float'"
         );
      }

   }

   public String getType()
   {
      return type;
   }

   public void setType( String type )
   {
      String oldType = this.type;
      this.type = type;
      firePropertyChanged( "type", oldType, type );
   }

   public void setValue( String value )
   {
      String oldValue = this.value;
      this.value = value;
      firePropertyChanged( "value", oldValue, value );
   }

   /**
    * Reports the change under the same "value" property name that setValue uses, with the old
    * mapped value as the previous value.
    */
   public void setMappedValue( String value )
   {
      String oldMappedValue = mappedValue;
      mappedValue = value;

      firePropertyChanged( "value", oldMappedValue, value );
   }

   public boolean hasMappedValue()
   {
      if( mappedValue == null )
         return false;

      return true;
   }

   /**
    * A mapped value, when present, takes priority over the declared value. Each call converts the
    * value again and returns a new object.
    */
   public Object getObject()
   throws InstantiationException
   {
      return createEnvValue
      (
         "env-entry",
         "env-entry-type", 
         getName(),
         type, 
         mappedValue == null ? value : mappedValue
      );
   }

   /**
    * Produces the mapping element rather than a description. writeMappingXml depends on this
    * format.
    */
   public String toString()
   {
      return "<env-entry-mapping name=\""+XMLUtils.escape
                 (getName())+"\">"
             +XMLUtils.escape
                (mappedValue == null ? value : mappedValue)
             +"</env-entry-mapping>";
   }

   /**
    * Every list element must be an EnvEntry. A later entry with the same name replaces an earlier
    * one. If one conversion throws, the entries placed before it remain in the target map.
    */
   public static void addEntriesToMap( Map target, List entries )
   throws InstantiationException
   {
      for (Iterator i = entries.iterator (); i.hasNext (); )
      {
         EnvEntry entry = (EnvEntry) i.next ();
         target.put( entry.getName(), entry.getObject() );
      }
   }

   /**
    * Missing fields are written with defaults: the name "unnamed", the type java.lang.String, and
    * an empty value. This keeps the output complete enough for the parsing constructor to accept
    * it.
    */
   public void writeXml( PrintWriter w, String indent )
   {
      w.println( indent+"<env-entry>" );

      if ( getDescription () != null )
         w.println( indent+"\t<description>" +
                             XMLUtils.escape( getDescription() ) +
                             "</description>" );

      if ( getName() != null )
         w.println( indent+"\t<env-entry-name>" +
                             XMLUtils.escape( getName() ) +
                             "</env-entry-name>" );

      else
         w.println( indent+"\t<env-entry-name>unnamed</env-entry-name>" );

      if ( type != null )
         w.println( indent+"\t<env-entry-type>" +
                             XMLUtils.escape( type ) +
                             "</env-entry-type>" );

      else
         w.println( indent+"\t<env-entry-type>java.lang.String</env-entry-type>" );

      if ( value != null )
         w.println( indent+"\t<env-entry-value>" +
                             XMLUtils.escape( value ) +
                             "</env-entry-value>" );

      else
         w.println( indent+"\t<env-entry-value></env-entry-value>" );

      w.println( indent+"</env-entry>" );
   }

   public void writeMappingXml( PrintWriter w, String indent )
   {
      w.println( indent+toString() );
   }

   public void readMappingXml( Node element )
   throws InstantiationException
   {
      // The element body is used first, and the "value" attribute is tried only when the body
      // yields null. If neither is present, the mapping is rejected.
      mappedValue = XMLUtils.getStringValue( element );

      if ( mappedValue == null )
      {
         mappedValue = XMLUtils.getAttribute( element, "value" );

         if ( mappedValue == null )
            throw new InstantiationException
            (
               "env-entry-mapping '"
                  +getName ()
                  +"' must contain a body (value)"
            );
      }
   }

   /**
    * The tag, tagFor and name parameters are used only in error messages. A null type returns the
    * string unchanged, so no conversion happens.
    */
   public static Object createEnvValue
   (
      String  tag,
      String  tagFor,
      String  name,
      String  type,
      String  value
   )
   throws InstantiationException
   {
      if( value == null )
         throw new InstantiationException
         (
            "Value not set"
         );

      if( type == null )
         return value;

      try
      {
         // Boolean.valueOf never fails: "TRUE" gives true, while "yes" or "1" gives false.
         if ( type.equals( "java.lang.Boolean" ) )
            return Boolean.valueOf(value);

         else if ( type.equals( "java.lang.String" ) )
            return value;

         else if ( type.equals( "java.lang.Integer" ) )
            return Integer.valueOf(value);

         else if ( type.equals( "java.lang.Double" ) )
            return Double.valueOf(value);

         else if ( type.equals( "java.lang.Byte" ) )
            return Byte.valueOf(value);

         else if ( type.equals( "java.lang.Short" ) )
            return Short.valueOf(value);

         else if ( type.equals( "java.lang.Long" ) )
            return Long.valueOf(value);

         else if ( type.equals( "java.lang.Character" ) )
         {
            // A Character value must be exactly one character. For example, "x" gives 'x', while
            // "" and "xy" both throw. These InstantiationExceptions pass straight through the
            // NumberFormatException handler below.
            if( value.length() == 0 )
               throw new InstantiationException
               (
                  "No value specified for java.lang.Character env-entry '"
                     +name
                     +"'"
               );

            if( value.length() > 1 )
               throw new InstantiationException
               (
                  "Invalid value specified for java.lang.Character env-entry '"
                     +name
                     +"': '"
                     +value
                     +"'"
               );

            return new Character(value.charAt (0));
         }
         else if ( type.equals( "java.lang.Float" ) )
            return Float.valueOf(value);

         else
            throw new InstantiationException
            (
               "Unknown "+tagFor+" for "
                  +tag
                  +" "
                  +name
                  +": '"
                  +type
                  +"'"
            );
      }
      catch( NumberFormatException e )
      {
         // Covers every numeric parse. For example, type java.lang.Integer with the value "4x"
         // ends here with "Invalid numeric value: 4x".
         throw new InstantiationException
         (
            "Invalid numeric value: "+value
         );
      }
   }

   protected String value;
   protected String type;
   protected String mappedValue;
}
