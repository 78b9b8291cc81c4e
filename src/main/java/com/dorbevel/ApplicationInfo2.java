/*
 * Holds one application entry from the server configuration: its name, path, optional parent,
 * deployment directory, auto-start and user-delegation settings. An entry is built from given
 * values or from an XML element, and in both cases the path is resolved against a parent URL
 * through ClassPathUtils. The deployment directory is also resolved, but only when it is set and
 * is not "[none]". toString rebuilds the entry as one self-closing XML element, and writeXml
 * prints that element on its own indented line.
 */
package com.dorbevel;

import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.xml.XMLUtils;

public class ApplicationInfo2 implements XmlWritable
{
    public String name;
    public String parentName;
    /**
     * 2 for parent delegation and 1 otherwise when built from XML; the value-based constructor
     * leaves it at 0, which toString treats like 1.
     */
    public int userDelegation;
    public String path;
    public java.net.URL pathUrl;
    /**
     * Raw attribute text, kept even when it is "[none]"; deploymentUrl holds the resolved form or
     * null.
     */
    public String deploymentDirectory;
    public java.net.URL deploymentUrl;
    /**
     * Turns the element name into "global-application" and stops toString from writing an
     * auto-start attribute.
     */
    public boolean global;
    /**
     * Stored inverted, so the default false means the application starts automatically.
     */
    public boolean noAutoStart;
    protected EnterpriseArchive archive;
    
    public java.net.URL getPathUrl()
    {
        return pathUrl;
    }
    
    public java.lang.String getName()
    {
        return name;
    }
    
    public java.net.URL getDeploymentUrl()
    {
        return deploymentUrl;
    }
    
    public void writeXml( java.io.PrintWriter w, String indent )
    {
        w.println( indent+toString() );
    }
    
    public java.lang.String toString()
    {
        StringBuffer result = new StringBuffer( );
        // Example: name "shop", path "apps/shop", not global, noAutoStart false, no parent or
        // directory, userDelegation 1 gives <application name="shop" path="apps/shop"
        // auto-start="true" />.
        result.append( "<"+ ( global ? "global-" : "" )+"application name=\""+com.dorbevel.xml.XMLUtils.escapeXml( name )+"\" path=\""+com.dorbevel.xml.XMLUtils.escapeXml( path )+'"' );
        if( deploymentDirectory != null )
            result.append( " deployment-directory=\""+com.dorbevel.xml.XMLUtils.escapeXml( deploymentDirectory )+'"' );
        if( parentName != null )
            result.append( " parent=\""+com.dorbevel.xml.XMLUtils.escapeXml( parentName )+'"' );
        if( !global )
            result.append( " auto-start=\""+(!this.noAutoStart)+'"' );
        // 2 = delegate to the parent
        if( userDelegation == 2 )
            result.append( " user-delegation=\"parent\"" );
        result.append( " />" );
        return result.toString( );
    }
    
    public String getParentName( ) {
        return parentName;
    }
    
    public void setArchive( EnterpriseArchive archive )
    {
        this.archive = archive;
    }
    
    public ApplicationInfo getArchive( )
    {
        return archive;
    }
    
    /**
     * Null or "[none]" in any case clears deploymentUrl; any other value is resolved against
     * parentUrl, and resolution errors reach the caller.
     */
    public void setDeploymentDirectory( java.net.URL parentUrl, String directory )
    throws java.net.MalformedURLException, java.io.IOException
    {
        this.deploymentDirectory = directory;
        if( directory!=null && !"[none]".equalsIgnoreCase( directory ) )
            this.deploymentUrl = ClassPathUtils.resolveUrl( parentUrl, directory );
        else
            this.deploymentUrl = null;
    }
    
    public void setParentName( String name )
    {
        parentName = name;
    }
    
    /**
     * Leaves global false, parentName null and userDelegation 0, and sets no deployment directory;
     * setDeploymentDirectory must be called to add one.
     */
    public ApplicationInfo2( java.net.URL parentUrl, String name, String path, boolean deploy, boolean scanArchives )
    throws java.io.IOException
    {
        this.name = name;
        this.noAutoStart = !deploy;
        this.path = path;
        this.pathUrl = ClassPathUtils.resolveUrl( parentUrl, path );
    }
    
    /**
     * Every URL or IO failure, and a missing name or path, is reported as InstantiationException
     * carrying only the message text.
     */
    public ApplicationInfo2( org.w3c.dom.Node node, java.net.URL parentUrl, boolean global, boolean deploy, boolean scanArchives )
    throws InstantiationException
    {
        this.global = global;
        this.noAutoStart = !deploy;
        try
        {
            this.name = XMLUtils.getAttribute( node, "name" );
            this.path = XMLUtils.getAttribute( node, "path" );
            this.parentName = XMLUtils.getAttribute( node, "parent" );
            // Only an auto-start of "false", in any case, disables starting. Without the attribute
            // the value set from deploy above stays.
            String autoStart = XMLUtils.getAttribute( node, "auto-start" );
            if( autoStart != null )
                this.noAutoStart = "false".equalsIgnoreCase( autoStart );
            
            // 2 = delegate to the parent, 1 = otherwise
            String delegate = XMLUtils.getAttribute( node, "user-delegation" );
            // The comparison is case-sensitive, so "Parent" yields 1.
            if( delegate != null && delegate.equals( "parent" ) )
                this.userDelegation = 2;
            else
                this.userDelegation = 1;
            
            // The checks run after all attributes are read, so the fields stay partly set when the
            // constructor throws.
            if( name==null )
                throw new InstantiationException( "<application> tag with missing name attribute" );
            
            if( path==null )
                throw new InstantiationException( "<application> tag with missing path attribute" );
            
            this.pathUrl = ClassPathUtils.resolveUrl( parentUrl, path );
            
            setDeploymentDirectory( parentUrl, XMLUtils.getAttribute( node, "deployment-directory" ) );
        }
        catch( java.net.MalformedURLException e )
        {
            throw new InstantiationException( "Malformed URL: "+e.getMessage() );
        }
        catch( java.io.IOException e )
        {
            throw new InstantiationException( "IO Error: "+e.getMessage() );
        }
    }
    
}
