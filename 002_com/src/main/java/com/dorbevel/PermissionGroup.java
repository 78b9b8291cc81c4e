/*
 * Models a named security group that holds a set of permissions, along with a member set that
 * starts empty. hasPermission grants a request when any held permission implies it. Equality,
 * hashing and ordering all rest on the group name alone, compared against the name of any Group.
 * writeXml writes the group as a <group> element with an optional default flag, a description and
 * one <permission> line per held permission.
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

public class PermissionGroup implements Group, XmlWritable, Comparable
{
  protected String groupName;
  protected String description;
  protected Set members;
  protected Set permissions;
  protected boolean defaultGroup;
  
  public boolean hasPermission(Permission permission)
  {
    // A null set denies everything. Otherwise a single implying permission is enough, and the
    // order of the set does not change the answer.
    if (permissions == null)
      return false;
      
    Iterator i = permissions.iterator();
  
    while (i.hasNext())
      if (((Permission) i.next()).implies(permission))
        return true;
    
    return false;
  }

  public void removePermission(Permission permission)
  {
    permissions.remove(permission);
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String string)
  {
    description = string;
  }

  public int hashCode()
  {
    return groupName.hashCode();
  }

  public PermissionGroup(String groupName)
  {
    this.members = new HashSet();
    this.permissions = new HashSet();
    this.groupName = groupName;
  }

  public void addPermission(Permission permission)
  {
    permissions.add(permission);
  }

  public int compareTo(Object o)
  {
    // An object that is not a Group always makes this method return -1.
    if (!(o instanceof Group))
      return -1;
    else
      return groupName.compareTo(((Group) o).getName());
  }

  public boolean equals(Object o)
  {
    // Any Group with the same name counts as equal, whatever its class. This matches hashCode,
    // which also uses only the name.
    if (!(o instanceof Group))
      return false;
    else
      return groupName.equals(((Group) o).getName());
  }

  public void setDefaultGroup(boolean defaultGroup)
  {
    this.defaultGroup = defaultGroup;
  }

  public String getName()
  {
    return groupName;
  }

  public Set getPermissions()
  {
    return permissions;
  }

  public void writeXml(PrintWriter writer, String indent)
  {
    writer.print(indent + "<group name=\"" + groupName + "\"");

    if (isDefaultGroup())
    {
      writer.print(" default=\"true\"");
    }

    writer.println(">");

    if (description != null)
      writer.println(indent + "\t<description>" + description + "</description>");

    if (!permissions.isEmpty())
    {
      Iterator i = permissions.iterator();
      Permission p;
      while(i.hasNext())
      {
        p = (Permission) i.next();

        boolean done = false;

        // An administration permission is written with the fixed name "administration", whatever
        // its own name is.
        if (p instanceof AdministrationPermission)
        {
          writer.println(indent + "\t<permission name=\"administration\" />");
          done = true;
        }
        else
        {
          if (p instanceof RMIPermission)
          {
            // An RMI permission keeps its name, written as "rmi:" plus the encoded name, or just
            // "rmi" when it has no name.
            if (p.getName() != null)
            {
              writer.println(indent + "\t<permission name=\"rmi:" + XMLUtils.encode(p.getName()) + "\" />");
            }
            else
            {
              writer.println(indent + "\t<permission name=\"rmi\" />");
            }
          }
          
          // Marks RMI permissions as written, so the fallback below skips them.
          done = p instanceof RMIPermission;
        }
        
        if (!done)
        {
          // Any other permission is written by its class name only, so its name and actions do not
          // appear in the output.
          writer.println(indent + "\t<permission name=\"" + XMLUtils.encode(p.getClass().getName()) + "\" />");
        }
      }
    }

    writer.println(indent + "</group>");
  }

  public boolean isDefaultGroup()
  {
    return defaultGroup;
  }

}
