/*
 * Holds one relationship-role-source entry, which identifies its source by an ejb-name, a
 * remote-ejb-name or a dependent-name. The DOM constructor reads all three children, and writeXml
 * writes back each one that is set. A resolved EntityMetaData can be attached through its setter
 * and is kept only in memory.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.EntityMetaData;
import com.dorbevel.xml.XMLUtils;

public class RoleSource
       extends com.dorbevel.util.AbstractDescribable
 implements com.dorbevel.XmlWritable
{
    /**
     * Never read from or written to XML; it is set only through setResolvedRoleSource.
     */
    private EntityMetaData resolvedRoleSource;

    private String remoteEJBName;
    private String dependentName;

    public String getRemoteEJBName()
    {
   return remoteEJBName;
    }

    public String getDependentName()
    {
   return dependentName;
    }

    /**
     * Each non-null field gets its own element, so several source kinds can appear together if
     * more than one is set.
     */
    public void writeXml( java.io.PrintWriter os, String indent )
    {
       os.println( indent + "<relationship-role-source>" );

       if ( getDescription() != null )
          os.println( indent + "\t<description>" + XMLUtils.escapeXml( getDescription() ) + "</description>" );

       if ( getName() != null )
          os.println( indent + "\t<ejb-name>" + XMLUtils.escapeXml( getName() ) + "</ejb-name>" );

       if ( remoteEJBName != null )
          os.println( indent + "\t<remote-ejb-name>" + XMLUtils.escapeXml( remoteEJBName ) + "</remote-ejb-name>" );

       if ( dependentName != null )
          os.println( indent + "\t<dependent-name>" + XMLUtils.escapeXml( dependentName ) + "</dependent-name>" );

       os.println( indent + "</relationship-role-source>" );
    }



    /**
     * Chooses the label by precedence: remote name first, then dependent name, then ejb-name. For
     * example, with both remote and dependent set, the result is "relationship-role-source
     * remote-ejb:" followed by the remote name.
     */
    public String toString()
    {
       String typeID = (remoteEJBName == null
          ? (dependentName == null ? "ejb:" + getName() : "dependent:" + getDependentName())
          : "remote-ejb:" + getRemoteEJBName());
       return "relationship-role-source " + typeID;
    }

    public void setResolvedRoleSource(EntityMetaData resolvedRoleSource)
    {
       this.resolvedRoleSource = resolvedRoleSource;
    }

    public EntityMetaData getResolvedRoleSource()
    {
       return this.resolvedRoleSource;
    }

    public RoleSource(String ejb)
    {
       setName(ejb);
    }

    public RoleSource( org.w3c.dom.Node n )
     throws InstantiationException
    {
       setName( XMLUtils.getChildStringValue( n, "ejb-name" ) );
       setDescription( XMLUtils.getChildStringValue( n, "description" ) );
       remoteEJBName = XMLUtils.getChildStringValue( n, "remote-ejb-name" );
       dependentName = XMLUtils.getChildStringValue(n, "dependent-name" );

       // Throws only when all three values are null, so a remote-ejb-name or dependent-name alone
       // is enough.
       if (remoteEJBName == null && dependentName == null && getName() == null )
    throw new InvalidEJBAssemblyException("relationship-role-source tag must have a ejb-name subtag", "22.5");
    }

}
