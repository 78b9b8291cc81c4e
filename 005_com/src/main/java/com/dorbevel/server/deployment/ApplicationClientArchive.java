/*
 * Holds an application client's deployment data. parseMainNode reads the standard descriptor's
 * children into environment entries, EJB references, resource and resource-environment references,
 * icon, display name, description and callback handler. parseDeploymentTag then applies the
 * runtime descriptor's mapping elements to those items by name. Because mappings find their
 * targets by name, the standard descriptor has to be parsed first, or the mappings are dropped
 * without error. writeConfig and writeDescriptor write the two descriptors back out, and each item
 * writes its own XML. Reference lists start null, are created on the first add, and every add
 * fires a property change.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.MapNamingContext;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.deployment.EJBReference;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Represents an application client archive and its deployment descriptors.
 */
public class ApplicationClientArchive
  extends ServerComponent
{
  /**
   * Class loader that loaded this class, captured in the constructor.
   */
  protected ClassLoader parent;
  
  private IconDescriptor icon;
 
  /**
   * Each list stays null until its first add; getters turn null into an empty list and the writers
   * test for null.
   */
  private List environmentEntries;
  private List ejbReferences;
  private List resourceReferences;
  private List resourceEnvironmentReferences;
  
  private String callbackHandler;
  
  protected List rmiServers;
  
  public ApplicationClientArchive( String appName )
  {
    super( null );
   
    setName( appName );
      
    parent = getClass().getClassLoader();
    
    //create NamingContext
    Map map = new HashMap();
    // The context is backed by a new HashMap that no other code holds a reference to.
    setContext( new MapNamingContext( "Application Client Archive", map, true ) );    
  }
  
  /**
   * Parses the orion deployment descriptor tags given in the node
   */
  public void parseDeploymentTag( Node node)
    throws InstantiationException
  {
    // Dispatches on the element name; tags not handled here go to the superclass in the final
    // branch.
    String tag = node.getNodeName();

    if ( tag.equals( "env-entry-mapping" ) )
    {
      String name = XMLUtils.getAttributeValue( node, "name");
      
      // A mapping without a name attribute, or naming an entry the standard descriptor never
      // declared, is ignored without error.
      if (name == null) return;
      
      EnvironmentEntry entry = findEnvironmentEntry(name);
      
      if (entry == null) return;
      
      entry.parseRuntimeValue( node );
    }
    else if (tag.equals("ejb-ref-mapping"))
    {
      String name = XMLUtils.getAttributeValue( node, "name");
      
      if (name == null) return;
      
      EJBReference ejbref = findEjbReference(name);
      
      if (ejbref == null) return;
            
      ejbref.parseLocation(node);
    }
    else if (tag.equals("resource-ref"))    
      addResourceReference( new ResourceReference( node ) );
    else if (tag.equals("resource-env-ref"))
      addResourceEnvironmentReference(  new ResourceEnvironmentReference(node));
    else if (tag.equals("resource-ref-mapping"))
    {
      String name = XMLUtils.getAttributeValue( node, "name");
      
      if (name == null) return;
      // Resource references are searched first and resource-environment references second, so a
      // name present in both maps to the resource reference. The assignment compiles because
      // ResourceReference is a ResourceEnvironmentReference.
      ResourceEnvironmentReference res = findResourceReference(name);
      
      if (res == null)
        res = findResourceEnvironmentReference(name);

      if (res == null) return;
      
      res.loadLocation(node);
    }    
    else 
      super.parseDeploymentTag( node);
  }

  public void parseMainNode(Node node)
      throws InstantiationException
  {
    String tag = node.getNodeName();

    // Handles standard descriptor children. ejb-ref and ejb-local-ref share one list and differ
    // only in the boolean passed to EJBReference.
    if (tag.equals("icon"))
      icon = new IconDescriptor( node );
    else if (tag.equals("display-name"))
      setDisplayName(XMLUtils.getStringValue( node));
    else if (tag.equals("description"))
      setDescription(XMLUtils.getStringValue( node));
    else if (tag.equals( "env-entry"))
      addEnvironmentEntry( new EnvironmentEntry(node));
    else if ( tag.equals( "ejb-ref" ) )
      addEjbReference( new EJBReference( node, false ));
    else if ( tag.equals( "ejb-local-ref" ) )
      addEjbReference( new EJBReference( node, true ));
    else if ( tag.equals( "resource-ref" ) )
      addResourceReference( new ResourceReference( node ) );
    else if  (tag.equals("resource-env-ref") )
      addResourceEnvironmentReference( new ResourceEnvironmentReference ( node ));
    else if (tag.equals("callback-handler"))
      setCallbackHandler(XMLUtils.getStringValue( node));
    else 
      super.parseMainNode( node);
  }

  public void checkRootElement( String rootTagName )
    throws InstantiationException
  {
    // Either root name is accepted in any letter case; for example, APPLICATION-CLIENT passes.
    if ( ! ( rootTagName.equalsIgnoreCase( "application-client" ) 
             ||  rootTagName.equalsIgnoreCase( "orion-application-client" )  ) )
        throw new InstantiationException( "Document-type of application-client expected" );
  }  
  
  public void addEnvironmentEntry( EnvironmentEntry envEntry )
  {
    if ( environmentEntries == null )
      environmentEntries = new ArrayList();

    environmentEntries.add( envEntry );

    // Each addition fires a change with a null old value and the added item as the new value, not
    // the whole list.
    firePropertyChange( "environmentEntries", null, envEntry );
  }

 
  public void addEjbReference( EJBReference reference )
  {
    if ( ejbReferences == null )
      ejbReferences = new ArrayList();

    ejbReferences.add( reference );

    firePropertyChange( "ejbReferences", null, reference );
  }
    
  public void addResourceReference( ResourceReference resource )
  {
    if ( resourceReferences == null )
      resourceReferences = new ArrayList();

    resourceReferences.add( resource );

    firePropertyChange( "resourceReferences", null, resource );
  }

  public void addResourceEnvironmentReference(ResourceEnvironmentReference envResource)
  {
    if ( resourceEnvironmentReferences == null )
      resourceEnvironmentReferences = new ArrayList();

    resourceEnvironmentReferences.add( envResource );

    firePropertyChange( "resourceEnvironmentReferences", null, envResource );
  }
  
  
  /**
    * @return list of ResourceReference objects
    */

  public List getResourceReferences()
  {
    // Returns the live list, so callers see later additions. The empty fallback is the shared
    // immutable Collections.EMPTY_LIST.
    if ( resourceReferences == null )
      return Collections.EMPTY_LIST;
    return resourceReferences;
  }

  public List getResourceEnvironmentReferences()
  {
    if ( resourceEnvironmentReferences == null )
      return Collections.EMPTY_LIST;
    return resourceEnvironmentReferences;
  }
  
  /**
    * @return list of EJBReference objects
    */

  public List getEjbReferences()
  {
    if ( ejbReferences == null )
      return Collections.EMPTY_LIST;
    return ejbReferences;
  }
 
  /**
    * @return list of EnvironmentEntry objects
    */

  public List getEnvironmentEntries()
  {
    if ( environmentEntries == null )
      return Collections.EMPTY_LIST;

    return environmentEntries;
  }
  
  public String getSchemaResource()
  {
    // The inherited inDeploymentMode flag selects the runtime DTD instead of the standard one.
    if ( inDeploymentMode )
      return "META-INF/orion-application-client.dtd";
    else
      return "META-INF/application-client_1_3.dtd";
  }

  /**
   * Emits the XML prolog and DOCTYPE, then the body at top-level indentation.
   */
  public void writeConfig( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );
    out.println( "<!DOCTYPE application-client PUBLIC \"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.2//EN\" \"http://java.sun.com/dtd/application-client_1_3.dtd\">" );
    out.println();
    writeXml( out, "" );
  }

public void writeXml( PrintWriter out, String indent )
    throws IOException
  {
    out.println( indent + "<application-client>" );
   
    // display-name is always written, falling back to Unnamed.
    if ( getDisplayName() != null )
      out.println( indent + "\t<display-name>" + XMLUtils.escapeXml( getDisplayName() ) + "</display-name>" );
    else
      out.println( indent + "\t<display-name>Unnamed</display-name>" );

    if ( getDescription() != null )
      out.println( indent + "\t<description>" + XMLUtils.escapeXml( getDescription() ) + "</description>" );

    if ( icon != null )
    {
      icon.writeTo( out, indent + "\t" );    
    }

    // Child elements follow a fixed order: environment entries, EJB references, resource
    // references, resource-environment references, then the callback handler.
    XMLUtils.writeAll( getEnvironmentEntries(), out, indent + "\t" );

    if ( ejbReferences != null )
    {
      // Sorting happens in place on the stored list, so later writeOrionXml and findEjbReference
      // calls see the sorted order. The EJBReference elements must be mutually comparable, or the
      // sort throws ClassCastException.
      Collections.sort( ejbReferences );
      XMLUtils.writeAll( getEjbReferences(), out, indent + "\t" );
    }
    
    XMLUtils.writeAll( getResourceReferences(), out, indent + "\t" );
    XMLUtils.writeAll( getResourceEnvironmentReferences(), out, indent + "\t" );

    if ( callbackHandler != null )
      out.println( indent + "\t<callback-handler>" + XMLUtils.escapeXml( callbackHandler ) + "</callback-handler>" );
    
    out.println( indent + "</application-client>" );
  }  
  
  /**
   * Same prolog pattern as writeConfig, here for the runtime descriptor.
   */
  public void writeDescriptor( PrintWriter out )
    throws IOException
  {
    out.println( "<?xml version=\"1.0\"?>" );    
    out.println( "<!DOCTYPE orion-application-client PUBLIC \"-//Dorbevel//DTD J2EE Application-client runtime 1.2//EN\" \"http://www.norradex.com/dtds/orion-application-client.dtd\">" );
    out.println();
    writeOrionXml( out, "" );
  }
  
  public void writeOrionXml( PrintWriter out, String indent )
  {
    out.println( indent + "<orion-application-client>" );

    // Only entries that received a runtime value are written; an entry with just a default value
    // is left to the standard descriptor.
    List eee = getEnvironmentEntries();

    int size = eee.size();

    for ( int i = 0; i < size; i++ )
    {
      EnvironmentEntry entry = (EnvironmentEntry)eee.get( i );
      
      if ( entry.hasRuntimeValue() )
        entry.writeOrionXml( out, indent + "\t" );
    }

    // Every EJB reference and resource reference is handed to its mapping writer, without the
    // runtime-value check applied to environment entries.
    if ( ejbReferences != null )
    {
      size = ejbReferences.size();
      
      for ( int i = 0; i < size; i++ )
        ( (EJBReference)ejbReferences.get( i ) ).writeRefMapping( out, indent + "\t" );
    }
    
    if (resourceReferences != null)
    {    
      for (Iterator i =  resourceReferences.iterator(); i.hasNext();)
        ((ResourceReference)i.next()).writeMapping(out, indent + "\t");    
    }

    if (resourceEnvironmentReferences != null)
    {
      for (Iterator i =  resourceEnvironmentReferences.iterator(); i.hasNext();)
        ((ResourceEnvironmentReference)i.next()).writeMapping(out, indent + "\t");
    }
    
    out.println( indent + "</orion-application-client>" );
  }

  public String getName()
  {
    String name = super.getName();

    // Falls back to a fixed label when no name was set, so this method never returns null.
    if ( name != null)
      return name;

    return "Generic Client-jar";
  }
    
  /**
   * Linear scan returning the first reference whose name equals the argument, or null when none
   * match or none were added.
   */
  public EJBReference findEjbReference( String name )
  {
    if ( ejbReferences == null )
      return null;

    for ( Iterator i = ejbReferences.iterator(); i.hasNext(); )
    {
      EJBReference ejbRef = (EJBReference)i.next();

      if ( ejbRef.getName().equals( name ) )
        return ejbRef;
    }

    return null;
  }

  /**
   * Same first-match scan as findEjbReference, over resource references.
   */
  public ResourceReference findResourceReference( String name )
  {
    if ( resourceReferences == null )
      return null;

    for ( Iterator i = resourceReferences.iterator(); i.hasNext(); )
    {
      ResourceReference res = (ResourceReference)i.next();

      if ( res.getName().equals( name ) )
        return res;
    }


    return null;
  }  
  
  public ResourceEnvironmentReference findResourceEnvironmentReference(String name)
  {
    if ( resourceEnvironmentReferences == null )
      return null;

    for ( Iterator i = resourceEnvironmentReferences.iterator(); i.hasNext(); )
    {
      ResourceEnvironmentReference res = (ResourceEnvironmentReference)i.next();

      if ( res.getName().equals( name ))
        return res;
    }
    
    return null;
  }
    
  
  /**
   * Fixed paths: descriptors live under META-INF, the standard one at
   * META-INF/application-client.xml and the runtime one named orion-application-client.xml.
   */
  public String getDeploymentContextName()
  {
    return "META-INF";
  }

  public String getDescriptorFileName()
  {
    return "META-INF/application-client.xml";
  }

  public String getDeploymentFileName()
  {
    return "orion-application-client.xml";
  }
  
  /**
   * Used by parseDeploymentTag to attach env-entry-mapping values; the first match by name wins.
   */
  public EnvironmentEntry findEnvironmentEntry( String name )
  {
    if ( environmentEntries == null )
      return null;

    for ( Iterator i = environmentEntries.iterator(); i.hasNext(); )
    {
      EnvironmentEntry entry = (EnvironmentEntry)i.next();

      if ( entry.getName().equals( name ) )
        return entry;
    }

    return null;
  }

  public String getCallbackHandler()
  {
    return callbackHandler;
  }

  /**
   * Plain setter; unlike the add methods, it fires no property change.
   */
  public void setCallbackHandler( String callbackHandler )
  {
    this.callbackHandler = callbackHandler;
  }
}
