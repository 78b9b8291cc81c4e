/*
 * A named security group that holds a set of permissions and a default flag. hasPermission grants
 * a request when any held permission implies it. writeXml writes the group as an element with an
 * optional description and one permission element per entry. Equality, hash code and ordering use
 * only the name, so two groups with the same name are equal whatever their permissions.
 */
package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.server.AdministrationPermission;
import com.dorbevel.server.rmi.RMIPermission;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.security.Permission;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SecurityGroup implements Group, XmlWritable, Comparable {
    protected String name;
    protected String description;
    protected Set    secondaryPermissions;
    protected Set    permissions;
    protected boolean defaultGroup;

    public void setDefault( boolean value ) {
        defaultGroup = value;
    }

    public boolean isDefault() {
        return defaultGroup;
    }

    public String getName() {
        return name;
    }

    public void addPermission( Permission permission ) {
        permissions.add( permission );
    }

    public void removePermission( Permission permission ) {
        permissions.remove( permission );
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public int hashCode() {
        // Hashes by name only, in line with equals; a null name throws NullPointerException here.
        return name.hashCode();
    }

    public boolean equals( Object group ) {
        // Accepts any Group, not only a SecurityGroup, and compares names.
        if( group instanceof Group )
            return name.equals( ( (Group) group ).getName() );
        return false;
    }

    public boolean hasPermission( Permission permission ) {
        if( permissions == null )
            return false;

        for (Iterator i=permissions.iterator();i.hasNext();) {
            Permission p = (Permission) i.next();
            // Uses implies, so a broader permission in the set covers narrower requests.
            if( p.implies(permission) ) {
                return true;
            }
        }

        return false;
    }

    public void writeXml( PrintWriter writer , String indent ) {
        writer.print( indent + "<group name=\"" + name + '"' );

        // The default attribute appears only when the flag is set and is left out otherwise.
        if( isDefault() )
            writer.print(" default=\"true\"");

        writer.println( ">" );

        if( description != null )
            writer.println( indent + "\t<description>" + description + "</description>" );

        // Each permission becomes one element: AdministrationPermission as "administration",
        // RMIPermission as "rmi" or "rmi:" plus its escaped name, and any other type as its
        // escaped class name.
        if( ! permissions.isEmpty() ) {
            for (Iterator i=this.permissions.iterator();i.hasNext();) {
                Permission p = (Permission)i.next();

                boolean done = false;

                if( p instanceof AdministrationPermission ) {
                    writer.println( indent + "\t<permission name=\"administration\" />" );
                    done = true;
                } else {
                    if( p instanceof RMIPermission ) {
                        if( p.getName() == null )
                            writer.println( indent + "\t<permission name=\"rmi\" />" );
                        else
                            writer.println( indent + "\t<permission name=\"rmi:" + XMLUtils.escapeXml( p.getName() ) + "\" />" );
                    }

                    // done becomes true only after an RMIPermission line, so other types fall
                    // through to the class-name form.
                    done = p instanceof RMIPermission;
                }

                if( ! done ) {
                    writer.println( indent + "\t<permission name=\"" + XMLUtils.escapeXml( p.getClass().getName() ) + "\" />" );
                }
            }
        }

        writer.println( indent + "</group>" );
    }

    public int compareTo( Object group ) {
        // Orders by name; any argument that is not a Group makes this group sort first by
        // returning -1.
        if( ! ( group instanceof Group ) )
            return -1;
        return this.name.compareTo( ( (Group) group ).getName() );
    }

    public String getDescription() {
        return description;
    }

    public Set getPermissions() {
        // Returns the live set, so changes made through it change the group.
        return permissions;
    }
    
    private final void initSets()
    {
        this.secondaryPermissions = new HashSet();
        this.permissions = new HashSet();
    }

    public SecurityGroup( String name ) {
        // Creates the sets first, so addPermission, removePermission and writeXml work right after
        // construction.
        initSets();
        this.name = name;
    }
}
