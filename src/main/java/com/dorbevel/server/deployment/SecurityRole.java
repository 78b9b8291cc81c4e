package com.dorbevel.server.deployment;

import com.dorbevel.AccessMaskList;
import com.dorbevel.XmlWritable;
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
 * Represents a &lt;security-role&gt; tag and its
 * security-role-mapping.
 */
public class SecurityRole
 extends AbstractDescribable
 implements XmlWritable
{

  /**
   * Both lists stay null until the first add; getUsers and getGroups then return an empty list.
   */
  protected List               users;
  protected List               groups;

  protected boolean            impliesAll;

  protected AccessMaskList     accessRegion;

 /**
  * Parses a &lt;security-role&gt; or &lt;security-role-mapping&gt;
  * tag.
  *
  * @param	nd	a DOM node with one of these tags.
  */
  public void parseRole(Node nd)
  throws InstantiationException
  {
    // Any tag other than security-role-mapping is read as a security-role with description and
    // role-name subtags.
    if (!nd.getNodeName().equals("security-role-mapping"))
    {
      NodeList nl = nd.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node    node = nl.item(i);
        String  nm = node.getNodeName();

        if (XMLUtils.isCommentName(nm))
          continue;

        String value = XMLUtils.getStringValue(node);
        if (nm.equals("description"))
          setDescription(value);
        else
        if (nm.equals("role-name"))
          setName(value);
        else
          throw new InstantiationException("Unknown " + nd.getNodeName() + " subtag: " + nm);
      }
    }
    else
    {
      String mappedName = XMLUtils.getAttribute(nd, "name");
      if (mappedName != null)
        setName(mappedName);
      parseMapping(nd);
    }

    // A security-role-mapping tag passes this check only if it has a name attribute or a name
    // was set before.
    if (getName() == null)
      throw new InstantiationException("No role-name specified in security-role tag");
  }

  public void parseMapping(Node ndNodes)
   throws InstantiationException
  {
    NodeList nl = ndNodes.getChildNodes();

    String name = XMLUtils.getAttribute(ndNodes, "impliesAll");

    // Only "true", in any case, turns impliesAll on; any other value or a missing attribute turns
    // it off, even if it was on before.
    impliesAll = (name != null && name.equalsIgnoreCase("true"));

    for(int i = 0; i < nl.getLength(); i++)
    {
      Node    nd = nl.item(i);
      String  nm = nd.getNodeName();

      if (XMLUtils.isCommentName(nm))
        continue;

      if(nm.equals("group"))
      {
        // A group or user tag without a name attribute is skipped without error.
        if(null != (name = XMLUtils.getAttribute(nd, "name")))
          addGroup(name);
      }
      else if(nm.equals("user"))
      {
        if(null != (name = XMLUtils.getAttribute(nd, "name")))
          addUser(name);
      }
      else if(nm.equals("access-mask"))
      {
        // A later access-mask tag replaces an earlier one.
        accessRegion = AccessMaskList.parse(nd);
      }
      else throw new InstantiationException
      ("Unknown security-role-mapping tag: " + nm);
    }

  }

 /**
  * Writes a &lt;security-role&gt; tag.
  *
  * @param	writer	a PrintWriter where data is written to.
  * @param	indent	a String of whitespace characters to
  *                precede the &lt;security-role&gt; tag.
  */
  public void writeXml(PrintWriter writer, String indent)
  {
    writer.println(indent + "<security-role>");
    if (getDescription() != null)
      writer.println(indent + "\t<description>" +
        XMLUtils.escapeXml(getDescription()) + "</description>");
    if (getName() != null)
      writer.println(indent + "\t<role-name>" +
        XMLUtils.escapeXml(getName()) + "</role-name>");
    writer.println(indent + "</security-role>");
  }

 /**
  * Writes a series of &lt;group&gt; and &lt;user&gt; subelements
  * indicating the members of the role.
  *
  * @param	writer	a PrintWriter where data is written to.
  * @param	indent	a String of whitespace characters to
  *                prepend each subelement.
  */
  protected void writeMembers(PrintWriter writer, String indent)
  {
    List	list = getGroups();

    for (int i = 0; i < list.size(); i++)
      writer.println
      (
      indent + "<group name=\"" + XMLUtils.escapeXml((String) list.get(i)) + "\" />"
        );

    list = getUsers();

    for (int i = 0; i < list.size(); i++)
      writer.println
      (
      indent + "<user name=\"" + XMLUtils.escapeXml((String) list.get(i)) + "\" />"
        );
  }

 /**
  * Writes the security-role-mapping tag containing group
  * and user information specified for this role.
  *
  * @param	writer	a PrintWriter where data is written to.
  * @param	indent	a String of whitespace characters to
  *                precede the &lt;security-role-mapping&gt; tag.
  */
  public void writeRoleMapping(PrintWriter writer, String indent)
  throws IOException
  {
    writer.print(indent + "<security-role-mapping");

    if (getName() != null)
      writer.print(" name=\"" + XMLUtils.escapeXml(getName()) + '"');

    // With impliesAll the tag is self-closed, so members and the access mask are not written.
    if (impliesAll)
    {
      writer.println(" impliesAll=\"true\" />");
    }
    else
    {
      writer.println(">");

      writeMembers(writer, indent + '\t');

      if (accessRegion != null)
        accessRegion.writeXml(writer, indent + '\t');

      writer.println(indent + "</security-role-mapping>");
    }
  }

 /**
  * Returns the user subtags defined for this role.
  *
  * @return					List of String objects,
  *	each with a username assigned to this role.
  */
  public List getUsers()
  {
    // The empty list is shared and immutable; members must be added through addUser, not through
    // the returned list.
    if(users == null)
      return Collections.EMPTY_LIST;

    return users;
  }

 /**
  * Returns the group subtags defined for this role.
  *
  * @return					List of String objects,
  *	each with a group name assigned to this role.
  */
  public List getGroups()
  {
    if(groups == null)
      return Collections.EMPTY_LIST;

    return groups;
  }

 /**
  * Adds a group to this role.
  *
  * @param group	name of a group to be added to this role.
  */
  public void addGroup(String group)
  {
    if(group == null)
      throw new NullPointerException("Null group name");

    // Duplicates are ignored and insertion order is kept, so writeMembers writes names in the
    // order they were added.
    if(groups == null)
    {
      groups = new ArrayList();
    }
    else if(groups.contains(group))
    {
      return;
    }

    groups.add(group);
  }

 /**
  * Adds a user to this role.
  *
  * @param user	name of a user to be added to this role.
  */
  public void addUser(String user)
  {
    if(users == null)
    {
      users = new ArrayList();
    }
    else if(users.contains(user))
    {
      return;
    }

    users.add(user);
  }

 /**
  * Returns <tt>true</tt> if this role is defined to contain all
  * principals.
  */
  public boolean isImpliesAll()
  {
    return impliesAll;
  }

 /**
  * Modifies the state of the impliesAll flag.
  *
  * @param	newval	true if this role is to be defined to contain
  *			all principals.
  */
  public void setImpliesAll(boolean newval)
  {
    impliesAll = newval;
  }

 /**
  * Returns a String representation of this SecurityRole.
  */
  public String toString()
  {
    return "[Security role: " + getName() + ']';
  }

 /**
  * Returns the access mask list specified for this role.
  *
  * @return	an AccessMaskList instance, or <tt>null</tt>
  *		if no &lt;access-mask&gt; subtag was specified
  *		under the &lt;security-role-mapping&gt; tag
  *		describing this role.
  */
  public AccessMaskList getAccessRegion()
  {
    return accessRegion;
  }

 /**
  * Returns a hash code for this role, as defined by the hash code
  * for the name of this role.
  */
  public int hashCode()
  {
    // Equality and hash use only the name, so roles with the same name but different members
    // compare equal.
    return getName().hashCode();
  }

 /**
  * Returns true if this Object is equal to another security role.
  * Two security roles are equal if they have the same name.
  */
  public boolean equals(Object other)
  {
    return other instanceof SecurityRole &&
           getName().equals(((SecurityRole) other).getName());
  }

  /**
   * Builds a SecurityRole instance with an assigned name (role-name).
   */
  public SecurityRole(String name)
  {
    // A null name is rejected with InternalError.
    if (name == null)
      throw new InternalError("name was null");

    setName(name);
  }

  public SecurityRole(String name, boolean impliesAll)
  {
    setName(name);
    setImpliesAll(impliesAll);
  }

 /**
  * Builds a SecurityRole instance from a DOM node containing
  * a &lt;security-role&gt; or &lt;security-role-mapping&gt; tag.
  *
  * @param	nd	a DOM node with one of these tags.
  */
  public SecurityRole(Node nd)
    throws InstantiationException
  {
    parseRole(nd);
  }
}
