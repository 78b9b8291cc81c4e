/*
 * Security role read from and written to deployment XML. The role element holds a description and
 * a role name. The mapping element holds the groups, users and access mask bound to the role, or
 * just an impliesAll flag. parseNode picks between the two forms by element name, and writeXml and
 * writeMapping write them out again. The name is set with setClassName and read with getName.
 * Equality and hashing depend only on that name.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Contains information about a security role and its mapping to groups and users.
 */
public class SecurityRole extends AbstractDescribable
    implements XmlWritable
{
  /**
   * Both lists are created by the first add and kept free of duplicates. While they are still
   * null, the getters return an empty list.
   */
  protected List users;
  protected List groups;
  protected AccessMask accessMask;
  protected boolean impliesAll;

  public List getUsers()
  {
    // Callers get the live list once it exists, otherwise the shared immutable empty list.
    return this.users == null ? Collections.EMPTY_LIST : this.users;
  }

  public SecurityRole(String name)
  {
    if (name == null)
      throw new InternalError("name was null");

    setClassName(name);
  }

  /**
   * Unlike the one-argument constructor, this one does not reject a null name.
   */
  public SecurityRole(String name, boolean isImpliesAll)
  {
    setClassName(name);
    setImpliesAll(isImpliesAll);
  }

  public SecurityRole(Node node) throws InstantiationException
  {
    parseNode(node);
  }

  public String toString()
  {
    return "[Security role: " + getName() + "]";
  }

  public AccessMask getAccessMask()
  {
    return this.accessMask;
  }

  /**
   * Consistent with equals, which also compares names only. Both throw NullPointerException if
   * this role has no name.
   */
  public int hashCode()
  {
    return getName().hashCode();
  }

  /**
   * Adds a group to this role.
   */
  public void addGroup(String group)
  {
    if (group == null)
      throw new NullPointerException("Null group name");

    if (groups == null)
    {
      groups = new ArrayList();
    }
    else if (groups.contains(group))
    {
      return;
    }

    groups.add(group);
  }

  public boolean equals(Object other)
  {
    return (other instanceof SecurityRole) &&
        getName().equals(((SecurityRole) other).getName());
  }

  public void parseNode(Node node) throws InstantiationException
  {
    // A security-role-mapping element is read as a mapping. Any other element is read as a role
    // with description and role-name children, and any other child tag aborts parsing.
    if (node.getNodeName().equals("security-role-mapping"))
    {
      parseChildren(node);
    }
    else
    {
      NodeList children = node.getChildNodes();

      for (int x = 0; x < children.getLength(); x++)
      {
        String n;
        Node child = children.item(x);

        if (XMLUtils.isIgnorableNodeName(n = child.getNodeName()))
          continue;

        String value = XMLUtils.getStringValue(child);

        if (n.equals("description"))
        {
          setDescription(value);
        }
        else if (n.equals("role-name"))
        {
          setClassName(value);
        }
        else
        {
          throw new InstantiationException("Unknown " + node.getNodeName() + " subtag: " + n);
        }
      }
    }

    // Checked after either form, so the role must end up with a name.
    if (getName() == null)
      throw new InstantiationException("No role-name specified in security-role tag");
  }

  public boolean isImpliesAll()
  {
    return impliesAll;
  }

  public void setImpliesAll(boolean impliesAll)
  {
    this.impliesAll = impliesAll;
  }

  /**
   * All groups are written before all users, each as an empty element with an escaped name
   * attribute.
   */
  protected void writeGroupsAndUsers(PrintWriter writer, String indent)
  {
    List groups = getGroups();

    for (int count = 0; count < groups.size(); count++)
    {
      writer.println(indent + "<group name=\"" + XMLUtils.escape(
          (String) groups.get(count)) + "\" />");
    }

    List users = getUsers();

    for (int count = 0; count < users.size(); count++)
    {
      writer.println(indent + "<user name=\"" + XMLUtils.escape(
          (String) users.get(count)) + "\" />");
    }
  }

  public List getGroups()
  {
    return this.groups == null ? Collections.EMPTY_LIST : this.groups;
  }

  /**
   * Adds a user name to this role.
   */
  public void addUser(String user)
  {
    if (users == null)
    {
      users = new ArrayList();
    }
    else if (users.contains(user))
    {
      return;
    }

    users.add(user);
  }

  /**
   * Writes only the description and role name. Groups, users and the access mask are written by
   * writeMapping.
   */
  public void writeXml(PrintWriter writer, String indent)
  {
    writer.println(indent + "<security-role>");

    if (getDescription() != null)
    {
      writer.println(indent
                     + "\t<description>"
                     + XMLUtils.escape(getDescription())
                     + "</description>");
    }

    if (getName() != null)
    {
      writer.println(indent
                     + "\t<role-name>"
                     + XMLUtils.escape(getName())
                     + "</role-name>");
    }

    writer.println(indent + "</security-role>");
  }

  /**
   * Writes the security-role-mapping element with its groups, users and
   * access mask.
   */
  public void writeMapping(PrintWriter writer, String indent)
      throws IOException
  {
    writer.print(indent + "<security-role-mapping");

    if (getName() != null)
    {
      writer.print(" name=\"" + XMLUtils.escape(getName()) + "\"");
    }

    // An impliesAll role is written as a self-closing element, so its groups, users and access
    // mask are left out.
    if (impliesAll)
    {
      writer.println(" impliesAll=\"true\" />");
    }
    else
    {
      writer.println(">");
      writeGroupsAndUsers(writer, indent + "\t");

      if (accessMask != null)
      {
        accessMask.writeXml(writer, indent + "\t");
      }

      writer.println(indent + "</security-role-mapping>");
    }
  }

  public void parseChildren(Node node) throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    // impliesAll is true only for a case-insensitive "true"; any other value, or none, gives
    // false.
    impliesAll = "true".equalsIgnoreCase(XMLUtils.getAttribute(node, "impliesAll"));

    for (int x = 0; x < children.getLength(); x++)
    {
      String n;
      Node child = children.item(x);

      if (XMLUtils.isIgnorableNodeName(n = child.getNodeName()))
        continue;

      // A group or user child whose name attribute comes back null is skipped. A later access-mask
      // replaces an earlier one.
      if (n.equals("group"))
      {
        String name = XMLUtils.getAttribute(child, "name");

        if (name != null)
          addGroup(name);
      }
      else if (n.equals("user"))
      {
        String name = XMLUtils.getAttribute(child, "name");

        if (name != null)
          addUser(name);
      }
      else if (n.equals("access-mask"))
      {
        accessMask = AccessMask.fromXml(child);
      }
      else
      {
        throw new InstantiationException("Unknown security-role-mapping tag: " + n);
      }
    }
  }
}
