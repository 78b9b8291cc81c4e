/*
 * Configuration for a user manager: the implementing class name, kept as the describable's name,
 * an optional description and a string property map. It is read from a user-manager element whose
 * property children become map entries, and written back in that form. getPropertyNames lists the
 * known property keys for three recognised class names.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Defintion for user-manager objects
 */
public class UserManagerDef extends AbstractDescribable implements PropertyStore, XmlWritable, PropertyMap
{
  /**
   * Handed out directly by getProperties and iteratePropertyNames, so changes made through them
   * change what writeXml emits.
   */
  protected Properties properties = new Properties();

  public String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  public void setProperty(String name, String value)
  {
    properties.setProperty(name, value);
  }

  /**
   * Keys depend on the class name; a null or unrecognised name gives the immutable empty set, and
   * a recognised one a fresh HashSet on each call.
   */
  public Set getPropertyNames()
  {
    if (getName() == null)
      return Collections.EMPTY_SET;

    if (getName().equals("com.dorbevel.ejb.EJBUserManager"))
    {
      return new HashSet(Arrays.asList(new String[] {"location", "defaultGroups"}));
    }
    else if (getName().equals("com.dorbevel.sql.DataSourceUserManager"))
    {
      return new HashSet(Arrays.asList(new String[] {
              "dataSource",
              "table",
              "usernameField",
              "passwordField",
              "certificateIssuerField",
              "certificateSerialField",
              "localeField",
              "defaultGroups",
              "groupMembershipTableName",
              "groupMembershipUsernameFieldName",
              "groupMembershipGroupFieldName",
              "staleness",
              "casing",
              "debug"
      }));
    }
    else if (getName().equals("com.dorbevel.server.XMLUserManager"))
    {
      return new HashSet(Arrays.asList(new String[] {"path"}));
    }
    else
    {
      return Collections.EMPTY_SET;
    }
  }

  public UserManagerDef()
  {
  }

  public UserManagerDef(Node def) throws InstantiationException
  {
    String className = XMLUtils.getAttribute(def, "class");
    // The name attribute becomes the path, while the class attribute becomes the name.
    setPath(XMLUtils.getAttribute(def, "name"));

    if (className == null)
      throw new InstantiationException("No class specified for user-manager");

    setName(className);

    NodeList children = def.getChildNodes();

    if (children == null)
      return;

    int childCount = children.getLength();

    for (int i = 0; i < childCount; i++)
    {
      Node child = children.item(i);
      String nodeName = child.getNodeName();

      // DOM gives text and comment nodes names starting with "#", so whitespace and comments
      // between tags are skipped.
      if (nodeName.startsWith("#"))
        continue;

      if (nodeName.equals("property"))
      {
        String name =
          XMLUtils.getAttribute(child, "name");
        String value =
          XMLUtils.getAttribute(child, "value");

        // Both attributes are required; a repeated name replaces the earlier value because
        // Properties is a map.
        if (name == null)
          throw new InstantiationException("property tag with missing 'name' attribute");

        if (value == null)
          throw new InstantiationException("property tag with missing 'value' attribute");


        setProperty(name, value);
      }
      else if (nodeName.equals("description"))
      {
        setDescription(XMLUtils.getStringValue(child));
      }
      else
        throw new InstantiationException("Unknown user-manager subtag: "+nodeName);
    }
  }

  public Iterator iteratePropertyNames()
  {
    return properties.keySet().iterator();
  }

  public Properties getProperties()
  {
    return properties;
  }

  public void writeXml(PrintWriter out, String indent)
  {
    out.print(indent + "<user-manager class=\"" + XMLUtils.escapeXml(getName()) + '\"');

    // display-name is written only when a deployment name is set and differs from the class name.
    if (getDeploymentName() != null && !getDeploymentName().equals(getName()))
      out.print(" display-name=\"" + XMLUtils.escapeXml(getDeploymentName()) + "\"");

    out.println(">");

    if (getDescription()!=null && getDescription().length()>0)
      out.println(indent+"\t<description>"+XMLUtils.escapeXml(getDescription())+"</description>");

    // The tag and attribute names passed are the ones the constructor reads back.
    XMLUtils.writeAttributeMap(properties,
                 "property",
                 out,
                 "name", "value", indent+"\t");

    out.println(indent + "</user-manager>");
  }

  public void removeProperty(String key)
  {
    properties.remove(key);
  }
}
