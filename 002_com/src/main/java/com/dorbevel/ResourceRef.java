/*
 * Describes one resource reference, with a name, a type, an authentication mode and a sharing
 * scope, parsed from or written as a resource-ref element. readMappingXml then binds it in one of
 * two ways. Either it reads a lookup-context, whose location and attributes are kept in
 * lookupProperties, or it reads a single queue, topic or connection-factory child that
 * createResourceMapping builds into the inherited resource field. getObject returns that resource,
 * and when a lookup-context was read it performs the JNDI lookup on the first call and caches the
 * result. writeXml and writeMappingXml write the same data back out, with the transaction mode
 * coded as a byte.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceRef extends ResourceEnvRef
      implements XmlWritable
{
   /**
    * Holds the "context-location" key plus each context-attribute name and value. When it is null,
    * no lookup-context was read.
    */
   protected Hashtable lookupProperties;
   protected boolean containerAuthenticated;
   protected boolean shareable;
   // 0 = unspecified, 1 = off, 2 = on
   protected byte transactionMode;

   public ResourceRef( String name, String type, boolean containerAuthenticated )
   throws InstantiationException
   {
      super (name, type);

      this.shareable = true;

      this.containerAuthenticated = containerAuthenticated;
   }

   /**
    * Unlike the name-and-type constructor, this does not pass a name to the superclass. The name
    * comes from the res-ref-name child instead.
    */
   public ResourceRef( org.w3c.dom.Node element )
   throws InstantiationException
   {
      // Set before parsing so that a missing res-sharing-scope means Shareable. writeXml relies on
      // the same default when it omits the tag.
      shareable = true;

      NodeList children = element.getChildNodes();

      if ( children != null )
         for ( int i=0; i < children.getLength(); i++ )
         {
            Node node = children.item (i);
            String name = node.getNodeName();

            if ( XMLUtils.isIgnorableNodeName( name ) )
               continue;

            String value = XMLUtils.getStringValue( node );

            if ( name.equals( "res-ref-name" ) )
               setClassName( value );
            else if ( name.equals( "description" ) )
               setDescription( value );
            else if ( name.equals( "res-type" ) )
               type = value;
            else if ( name.equals( "res-auth" ) )
               containerAuthenticated = "Container".equalsIgnoreCase(value);
            else if( name.equals( "res-sharing-scope" ) )
            {
               // Unlike res-auth, the scope values are compared case-sensitively, so "shareable"
               // is rejected.
               if( "Shareable".equals( value ) )
                  shareable = true;
               else if( "Unshareable".equals( value ) )
                  shareable = false;
               else
                  throw new InstantiationException(
                     "Illegal res-sharing-scope value: '"
                        +value
                        +"' for resource-ref"
                        +((getName () == null)
                          ? ""
                          : " '"+getName ()+"'")
                        +", legal values are 'Shareable' and 'Unshareable'"
                        );
            }
            else
               throw new InstantiationException( "Unknown resource-ref tag: " +
                  name);
         }

      if ( getName() == null )
         throw new InstantiationException( "resource-ref tag with missing " +
               "res-ref-name subtag" );

      if ( type == null )
         throw new InstantiationException( "resource-ref tag with missing " +
               "res-type subtag" );
   }

   public void readMappingXml( org.w3c.dom.Node node )
           throws InstantiationException {
      location = XMLUtils.getAttribute( node, "location" );

      String transact = XMLUtils.getAttribute( node, "container-managed-transactions" );
      if( transact != null )
      {
         // Maps the attribute onto the byte code: "true" gives 2, "false" gives 1 and
         // "unspecified" gives 0. When the attribute is absent, the current mode is left
         // unchanged.
         if( transact.equals( "true" ) )
            transactionMode = 2;
         else if( transact.equals( "false" ) )
            transactionMode = 1;
         else if( transact.equals( "unspecified" ) )
            transactionMode = 0;
         else 
            throw new InstantiationException(
               "Illegal 'container-managed-transactions' attribute value: '"
                  +transact
                  +"', legal values are 'true', 'false', and 'unspecified'"
                  );
      }

      NodeList children = node.getChildNodes();

      if ( children != null )
      {
         for ( int i=0; i < children.getLength(); i++ )
         {
            org.w3c.dom.Node n = children.item(i);
            String name = n.getNodeName();

            if ( XMLUtils.isIgnorableNodeName( name ) )
               continue;

            // Each non-ignorable child either defines the lookup context or is handed to
            // createResourceMapping. That method throws for any other tag name, so misspelled
            // children fail here.
            if( name.equals( "lookup-context" ) )
               parseLookupContext( n );
            else
               createResourceMapping( name, n );
         }
      }
   }

   protected void parseLookupContext( org.w3c.dom.Node node )
           throws InstantiationException {
      String ctxLoc = XMLUtils.getAttribute( node, "location" );
      if( ctxLoc == null )
         throw new InstantiationException(
                 "Missing 'location' attribute in lookup-context tag" );
      Map properties = new HashMap();
      // The location is stored under a reserved key in the same map as the attributes. Because of
      // this, a context-attribute named "context-location" overwrites it, and a repeated attribute
      // name keeps the last value.
      properties.put( "context-location", ctxLoc );

      NodeList children = node.getChildNodes();

      if ( children != null )
      {
         for ( int i=0; i < children.getLength(); i++ )
         {
            org.w3c.dom.Node n = children.item(i);
            String name = n.getNodeName();

            if ( XMLUtils.isIgnorableNodeName( name ) )
               continue;

            if ( name.equals( "context-attribute" ) )
            {
               String attr = XMLUtils.getAttribute( n, "name" );
               String val = XMLUtils.getAttribute( n, "value" );

               if ( attr == null )
                  throw new InstantiationException(
                          "Missing name attribute in context-attribute tag" );

               if ( val == null )
                  throw new InstantiationException(
                          "Missing value attribute in context-attribute tag" );

               properties.put( attr, val );
            }
            else
            {
               throw new InstantiationException(
                                 "Illegal lookup-context subtag: "
                                 +name );
            }
         }
      }

      // Replaces any properties from an earlier lookup-context. If a mapping holds two
      // lookup-context children, only the second one is kept.
      lookupProperties = new Hashtable( properties );
   }

   public byte getTransactionMode()
   {
      return transactionMode;
   }

   public String getLocation()
   {
      return location;
   }

   public boolean isContainerAuthenticated()
   {
      return containerAuthenticated;
   }

   public String getType()
   {
      return type;
   }

   public void setType( String value )
   {
      String oldType = type;
      type = value;
      firePropertyChanged( "type", oldType, value );
   }

   public void setLocation( String location )
   {
      String oldLocation = this.location;
      this.location = location;
      firePropertyChanged( "location", oldLocation, location );
   }

   public void setContainerAuthenticated( boolean value )
   {
      boolean oldValue = containerAuthenticated;
      containerAuthenticated = value;

      firePropertyChanged( "containerAuthentication",
            oldValue ? Boolean.TRUE : Boolean.FALSE,
            value ? Boolean.TRUE : Boolean.FALSE);
   }

   public Object getObject() throws InstantiationException
   {
      // The lookup runs only when a lookup context exists and no resource has been obtained yet.
      // After the first success, later calls return the cached object without contacting JNDI.
      // Without a lookup context, this returns whatever resource createResourceMapping set, which
      // may be null.
      if( lookupProperties != null && resource == null )
      {
         // first, create a shallow copy of the prop table
         Hashtable shallowClone = new Hashtable( lookupProperties );

         // Removing the location from the copy leaves only the context attributes as the
         // InitialContext environment. lookupProperties keeps the key so that writeMappingXml can
         // still write it.
         String contextLocation =
                 (String)shallowClone.remove( "context-location" );

         // now create the initial context ( shallowClone now only contains
         // the context-attribute properties )
         InitialContext ctx;
         try
         {
            ctx = new InitialContext( shallowClone );
            resource = ctx.lookup( contextLocation );
         }
         catch ( NamingException e )
         {
            throw new InstantiationException(
                    "Error accessing lookup-context for resource '"+
                    getName()+"': "+e );
         }
      }

      return resource;
   }

   public String toString()
   {
      return getName()+" (type "+type+")";
   }

   public void writeXml( PrintWriter w, String indent )
   {
      w.println( indent+"<resource-ref>" );

      if ( getDescription () != null )
         w.println( indent+"\t<description>" +
                             XMLUtils.escape( getDescription() ) +
                             "</description>" );

      if ( getName() != null )
         w.println( indent+"\t<res-ref-name>" +
                             XMLUtils.escape( getName() ) +
                             "</res-ref-name>" );

      else
         w.println( indent+"\t<res-ref-name>unnamed</res-ref-name>" );

      if ( type != null )
         w.println( indent+"\t<res-type>" +
                             XMLUtils.escape( type ) +
                             "</res-type>" );

      else
         w.println( indent+"\t<res-type>javax.sql.DataSource</res-type>" );

      // res-auth is always written, with Application when container authentication is off. The
      // parser reads that value back as false.
      w.println( indent+"\t<res-auth>"
           +(containerAuthenticated ? "Container" : "Application")
           +"</res-auth>" );

      // Only a non-default scope is written, which matches the parsing constructor's Shareable
      // default.
      if( ! shareable )
         w.println( indent+"\t"
                     +"<res-sharing-scope>Unshareable</res-sharing-scope>" );

      w.println( indent+"</resource-ref>" );
   }

   public void writeMappingXml( PrintWriter w, String indent )
   {
      w.print( indent+"<resource-ref-mapping name=\"" +
               XMLUtils.escape( getName() ) +
               "\"" );

      // Mode 0 is left out, and reading a mapping without the attribute does not change the mode.
      // For example, mode 2 writes container-managed-transactions="true".
      if( transactionMode != 0 )
      {
         w.print
            (" container-managed-transactions=\""
             +transactionModeToString( transactionMode )+"\""
             );
      }

      // A lookup context is written as a nested element that closes the mapping. In that case the
      // location attribute is never written, even when one is set.
      if ( lookupProperties != null )
      {
         // so, we have a lookup-context
         w.println( ">" );

         w.println( indent+"\t<lookup-context location=\"" +
                             XMLUtils.escape(
                               (String) lookupProperties.get( "context-location" ) ) +
                             "\">" );

         // The reserved location key is dropped from a copy, so that only the real context
         // attributes are written as context-attribute children.
         Map shallowClone = new HashMap( lookupProperties );
         shallowClone.remove( "context-location" );

         XMLUtils.writeMap( shallowClone, "context-attribute", w, "name", "value",
                 indent+"\t\t" );

         w.println( indent+"\t</lookup-context>" );

         w.println( indent+"</resource-ref-mapping>" );
      }
      else // a mapping
      {

         if ( location != null )
            w.print(" location=\"" +
                     XMLUtils.escape( location ) +
                     "\"" );

         w.println(" />");
      }
   }

   /**
    * Any value other than 1 or 2 gives "unspecified". For example, both 0 and 5 map to
    * "unspecified".
    */
   public static String transactionModeToString( int m )
   {
      switch( m )
      {
         case 2:
            return "true";
         case 1 :
            return "false";
         default : 
            return "unspecified";
      }
   }

   /**
    * Each recognised tag replaces the current resource. If a mapping has several such children,
    * the last one wins, and getObject later returns it without a lookup unless lookupProperties is
    * also set.
    */
   protected void createResourceMapping( String name, org.w3c.dom.Node n ) 
   throws InstantiationException 
   {
      try 
      {
         if ( name.equals( "queue-connection-factory" ) )
         {
            QueueConnectionFactoryDescriptor qf  = 
               new QueueConnectionFactoryDescriptor( n );
            resource = 
               new DorbevelXAQueueConnectionFactory( qf, null );
         }
         else if ( name.equals( "topic-connection-factory" ) )
         {
            TopicConnectionFactoryConfig tc =
               new TopicConnectionFactoryConfig(n);
            resource = 
               new DorbevelXATopicConnectionFactory( tc, null );
         }
         else if ( name.equals( "queue" ) )
         {
            resource = 
             new DorbevelQueue( n, null );
         }
         else if ( name.equals( "topic" ) )
         {
            resource = 
              new DorbevelTopic( n, null );
         }
         else
            throw new InstantiationException( "Unknown resource-ref-mapping subtag: "+name );
      }
      catch ( UnknownHostException e ) 
      {
         // An unresolvable host in a queue or topic configuration becomes an
         // InstantiationException, so readMappingXml reports every failure with a single exception
         // type.
         throw new InstantiationException(
                     "Unknown host in resource-ref-mapping tag: "+
                     e.getMessage() );
      }
   }
}
