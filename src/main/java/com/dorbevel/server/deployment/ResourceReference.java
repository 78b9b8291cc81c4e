package com.dorbevel.server.deployment;

import com.dorbevel.QueueFactoryConfig;
import com.dorbevel.TopicFactoryConfig;
import com.dorbevel.XmlWritable;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelXATopicConnectionFactory;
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

/**
 * A resource reference.
 */
public class ResourceReference
extends ResourceEnvironmentReference
implements XmlWritable
{
  /**
   * Marks the resource as shareable, which is the default.
   */
  private final void makeShareable()
  {
    shareable=true;
  }

  protected Hashtable contextAttributes;

  /**
   * Returns the resource object. If a lookup-context was
   * specified, the resource is looked up through it on first
   * access and kept in <code>value</code>.
   *
   * @throws	InstantiationException
   *      when the resource could not be accessed
   *      via the specified lookup-context.
   */
  public Object getValue()
  throws InstantiationException
  {
    // The lookup runs only when a lookup-context was parsed and no value is held yet. A value
    // built by a mapping subtag, or kept from an earlier successful lookup, is returned without
    // contacting the naming service.
    if (contextAttributes != null && value == null)
    {
        // Works on a copy so that removing "context-location" below leaves contextAttributes whole
        // for later calls and for writeMapping.
        Hashtable	attrs = new Hashtable
            (contextAttributes);
        // The location is the name to look up, not an environment property, so it is taken out
        // before the remaining entries become the InitialContext environment.
        String locationPath = (String) attrs.remove("context-location");
        try
        {
            value = new InitialContext(attrs).lookup(locationPath);
        }
        catch (NamingException e)
        {
            // On failure value stays null, so the next call tries the lookup again.
            throw new InstantiationException
            ("Error accessing lookup-context for " +
             "resource '" + getName() + "': " + e);
        }
    }

    return value;
}

  /**
   * Indicates whether the app server must manage security
   * for the resource, or whether it's reasonable to assume
   * the application will authenticate before accessing the
   * resource.
   */
  protected boolean containerAuthentication;

  /**
   * Whether the resource may be shared (res-sharing-scope).
   */
  protected boolean shareable;

  /**
   * Returns <tt>true</tt> if the container must supply the
   * authentication credentials, <tt>false</tt> if it is
   * the application's responsibility.
   */
  public boolean isContainerAuthentication()
  {
    return containerAuthentication;
  }

  /**
   * Container-managed-transactions attribute: 0 (unspecified),
   * 1 (false) or 2 (true).
   */
  protected byte containerManagedTransactions;

  /**
   * Modifies the type of the reference.
   */
  public void setType(String newType)
  {
    String oldType = this.type;
    this.type = newType;
    firePropertyChange("type", oldType, newType);
  }

  /**
   * Modifies the location of the reference.
   */
  public void setLocation(String newLocation)
  {
    String oldLocation = this.location;
    this.location = newLocation;
    firePropertyChange("location", oldLocation, newLocation);
  }

  /**
   * Returns the location.
   */
  public String getLocation()
  {
    return this.location;
  }

  /**
   * Returns the type.
   */
  public String getType()
  {
    return type;
  }

  /**
   * Creates a reference with the given name, type and
   * authentication mode.
   *
   * @param	type	the fully qualified type name
   */
  public ResourceReference
  (String name, String type, boolean containerAuthentication)
  throws InstantiationException
  {
    super(name, type);

    // By default, assume shareable
    makeShareable();

    this.containerAuthentication = containerAuthentication;
  }

  /**
   * Parses the XML subtree for the resource-ref tag.
   */
  public ResourceReference(Node nd)
  throws InstantiationException
  {

    // By default, assume shareable
    makeShareable();

    // Children may come in any order; later duplicates overwrite earlier ones, and any name other
    // than a comment or a known subtag fails the whole parse.
    NodeList nl = nd.getChildNodes();

    if (nl == null)
    {}
    else
    {
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node    node = nl.item(i);
        String  nm = node.getNodeName();

        if (XMLUtils.isCommentName(nm))
          continue;

        String value = XMLUtils.getStringValue(node);
        if (nm.equals("res-ref-name"))
          setName(value);
        else
        if (nm.equals("description"))
          setDescription(value);
        else
        if (nm.equals("res-type"))
          type = value;
        else
        if (nm.equals("res-auth"))
          containerAuthentication = "Container".equalsIgnoreCase(value);
        else
        if (nm.equals("res-sharing-scope"))
        {
          // Matching is case-sensitive here, unlike res-auth, which accepts "Container" in any
          // case and treats every other value as application authentication.
          if ("Shareable".equals(value))
            shareable=true;
          else
          if ("Unshareable".equals(value))
            shareable=false;
          else
            throw new InstantiationException
              ("Illegal res-sharing-scope value: '" + value + "' " +
               "for resource-ref" +
               (getName()==null
               ? ""
               : " '" + getName() + '\'') +
               ", legal values are 'Shareable' and 'Unshareable'");
        }
        else
        {
          throw new InstantiationException
            ("Unknown resource-ref tag: " + nm);
        }
      }
    }

    // Required subtags are checked only after all children are read, since their order is free.
    if (getName() == null)
      throw new InstantiationException
        ("resource-ref tag with missing res-ref-name subtag");

    if (type == null)
      throw new InstantiationException
        ("resource-ref tag with missing res-type subtag");
  }

  /**
   * Parses a resource-ref-mapping tag.
   *
   * @param	nd	the XML node for the resource-ref-mapping tag.
   */

  public void parseNode(Node nd)
  throws InstantiationException
  {
    // location is overwritten on every call and becomes null when the attribute is absent.
    location = XMLUtils.getAttribute(nd, "location");

    String ccm = XMLUtils.getAttribute(nd, "container-managed-transactions");

    // Without the attribute the current setting is kept. The stored codes are 0 unspecified, 1
    // false and 2 true, the same mapping toTransactionString reads back.
    if (ccm != null)
    {
        if (ccm.equals("true"))
          containerManagedTransactions=2;
        else if (ccm.equals("false"))
          containerManagedTransactions=1;
        else
        if (ccm.equals("unspecified"))
          containerManagedTransactions=0;
        else
          throw new InstantiationException
            (
              "Illegal 'container-managed-transactions' attribute value: '" +
              ccm +
              "', legal values are 'true', 'false', and 'unspecified'"
              );
    }

    NodeList nl = nd.getChildNodes();

    if (nl == null)
    {}
    else
    {

      for (int i = 0; i < nl.getLength(); i++)
      {
        Node    node = nl.item(i);
        String  nm = node.getNodeName();

        if (XMLUtils.isCommentName(nm))
          continue;

        // Subtags are handled in document order, so a later mapping subtag replaces the value
        // built by an earlier one.
        if (nm.equals("lookup-context"))
          parseLookupContext(node);
        else
          parseMappingSubtag(nm, node);
      }
    }

  }

  protected void parseLookupContext(Node node)
    throws InstantiationException
  {
    String contextLocation = XMLUtils.getAttribute(node, "location");
    if (null == contextLocation)
    {
      throw new InstantiationException
        ("Missing 'location' attribute in lookup-context tag");
    }
    // The location shares the map with the context attributes under the key "context-location";
    // getValue and writeMapping take it out again before using the rest. A context-attribute with
    // that name would replace the location.
    Map map = new HashMap();
    map.put("context-location", contextLocation);
    NodeList nl = node.getChildNodes();
    if (nl != null)
    {
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node node2 = nl.item(i);
        String tagName = node2.getNodeName();
        if (XMLUtils.isCommentName(tagName))
          continue;
        if (!tagName.equals("context-attribute"))
        {
          throw new InstantiationException
            ("Illegal lookup-context subtag: " + tagName);
        }
        String contextAttrName = XMLUtils.getAttribute(node2, "name");
        String contextAttrValue = XMLUtils.getAttribute(node2, "value");
        if (null == contextAttrName)
        {
            throw new InstantiationException
              ("Missing name attribute in context-attribute tag");
        }
        if (null == contextAttrValue)
        {
            throw new InstantiationException
              ("Missing value attribute in context-attribute tag");
        }
        map.put(contextAttrName, contextAttrValue);
      }
    }
    // Replaces any earlier lookup-context entirely; attributes from a previous one are not merged
    // in.
    contextAttributes = new Hashtable(map);
  }

  protected void parseMappingSubtag(String nm, Node node)
    throws InstantiationException
  {
    try
    {
      // Each subtag builds the resource object straight into value, which getValue then returns as
      // it is.
      if (nm.equals("queue-connection-factory"))
        value = new DorbevelXAQueueConnectionFactory
          (new QueueFactoryConfig(node), null);
      else
      if (nm.equals("topic-connection-factory"))
        value = new DorbevelXATopicConnectionFactory
          (new TopicFactoryConfig(node), null);
      else
      if (nm.equals("queue"))
        value = new DorbevelQueue(node, null);
      else
      if (nm.equals("topic"))
        value = new DorbevelTopic(node, null);
      else
        throw new InstantiationException
          ("Unknown resource-ref-mapping subtag: " + nm);
    }
    catch (UnknownHostException e)
    {
      // Reported as InstantiationException so callers handle one exception type for every mapping
      // problem.
      throw new InstantiationException
        ("Unknown host in resource-ref-mapping tag: " + e.getMessage());
    }
  }

  /**
   * Writes a &lt;resource-ref-mapping&gt; subtag.
   * Writes out a location attribute if specified, or a
   * lookup-context subtag capturing all of the context
   * attributes specified for the resource.
   *
   * @param	writer	a PrintWriter where data is written to.
   * @param	indent	a String of whitespace characters to
   *                precede the &lt;resource-ref-mapping&gt; tag.
   */
  public void writeMapping(PrintWriter writer, String indent)
  {
    writer.print(indent + "<resource-ref-mapping name=\"" +
      XMLUtils.escapeXml(getName()) + '"');
    // 0 means unspecified, so the attribute is left out and reparsing yields 0 again.
    if(containerManagedTransactions!=0)
    {
      writer.print
        (" container-managed-transactions=\"" +
          toTransactionString(containerManagedTransactions) + '"');
    }
    // When a lookup-context was parsed it is written in place of the location attribute.
    if (null != contextAttributes)
    {
      writer.println(">");
      writer.println(indent + "\t<lookup-context location=\"" +
        XMLUtils.escapeXml((String) contextAttributes.get("context-location")) +
        "\">");
      // Copy so that dropping the location key leaves contextAttributes unchanged.
      Map map = new HashMap(contextAttributes);
      map.remove("context-location");
      XMLUtils.writeAttributeMap
        (
          map, "context-attribute", writer, "name", "value",
          indent + "\t\t"
          );
      writer.println(indent + "\t</lookup-context>");
      writer.println(indent + "</resource-ref-mapping>");
    }
    else
    {
      if (location != null)
        writer.print(" location=\"" + XMLUtils.escapeXml(location) + '"');
      writer.println(" />");
    }
  }

  /**
   * Modifies the state of the container-managed-authentication
   * flag.
   *
   * @param	managed	true if the container is responsible for
   *			propagating authentication information; false
   *			otherwise
   */
  public void setContainerAuthentication(boolean managed)
  {
    boolean oldAuthentication = containerAuthentication;
    containerAuthentication = managed;
    firePropertyChange(
      "containerAuthentication",
      oldAuthentication
        ? Boolean.TRUE
        : Boolean.FALSE,
      managed
        ? Boolean.TRUE
        : Boolean.FALSE
      );
  }

  /**
   * Returns a user-friendly String with the name of the ref.
   */
  public String toString()
  {
    return getName() + " (type " + type + ')';
  }

  public byte getContainerManagedTransactions()
  {
    return containerManagedTransactions;
  }

  /**
   * Writes a &lt;resource-ref&gt; tag.
   *
   * @param	writer	a PrintWriter where data is written to.
   * @param	indent	a String of whitespace characters to
   *                precede the &lt;resource-ref&gt; tag.
   */
  public void writeXml(PrintWriter writer, String indent)
  {
    writer.println(indent + "<resource-ref>");
    if (getDescription() != null)
      writer.println(indent + "\t<description>" + 
        XMLUtils.escapeXml(getDescription()) + "</description>");
    if (getName() != null)
      writer.println(indent + "\t<res-ref-name>" +
        XMLUtils.escapeXml(getName()) + "</res-ref-name>");
    else
      writer.println(indent + "\t<res-ref-name>unnamed</res-ref-name>");
    // A missing type is written as javax.sql.DataSource.
    if (type != null)
      writer.println(indent + "\t<res-type>" +
        XMLUtils.escapeXml(type) + "</res-type>");
    else
      writer.println(indent + 
        "\t<res-type>javax.sql.DataSource</res-type>");
    writer.println(indent + "\t<res-auth>" +
       (containerAuthentication 
         ? "Container" 
         : "Application") +
           "</res-auth>");
    // Parsing defaults to shareable, so only the non-default value is written; reparsing restores
    // shareable when the tag is absent.
    if(!shareable)
    {
      writer.println(indent + 
        "\t<res-sharing-scope>Unshareable</res-sharing-scope>");
    }
    writer.println(indent + "</resource-ref>");
  }

  /**
   * Inverse of the mapping in parseNode, e.g. 2 gives "true", 1 gives "false"; any other number
   * gives "unspecified".
   */
  public static String toTransactionString(int t)
  {
    switch(t)
    {
      case 1:
        return "false";
      case 2:
        return "true";
      default:
        return "unspecified";
    }
  }
}
