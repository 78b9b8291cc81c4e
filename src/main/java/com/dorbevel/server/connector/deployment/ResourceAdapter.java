/*
 * Models one resourceadapter element. The constructor reads class names, transaction support, the
 * reauthentication flag, config properties and security permissions, and requires a managed
 * connection factory class, which also becomes the adapter's name. applyDeploymentNode then adds
 * deployment-file data: a location and runtime values for named config properties. writeXml writes
 * the descriptor form, and writeDeployment writes the deployment form using resolveLocation and
 * each property's writeOverride. The archive link is transient, so a deserialized adapter falls
 * back to its own name as location.
 */
package com.dorbevel.server.connector.deployment;

import com.dorbevel.SecurityPermissionXml;
import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceAdapter
  extends AbstractDescribable
  implements XmlWritable, Serializable
{
  /**
   * Not serialized; after deserialization it is null and resolveLocation skips the archive's
   * default location.
   */
  private transient ConnectorArchive archive;

  private String managedConnectionFactoryClass;
  private String connectionFactoryInterface;
  private String connectionFactoryImplementationClass;
  private String connectionInterface;
  private String connectionImplementationClass;

  /**
   * initDefaults sets 1 before parsing, so a descriptor without transaction-support means no
   * transaction support.
   */
  private int transactionSupport;
  private boolean reauthenticationSupport;

  private List configurationProperties;
  private List securityPermissions;

  private Subject caller;
  /**
   * Replaced on every applyDeploymentNode call by that element's location attribute.
   */
  private String location;

  public void applyDeploymentNode(final Node topNode)
    throws InstantiationException
  {
    this.location = XMLUtils.getAttribute(topNode, "location"); 

    NodeList nodes = topNode.getChildNodes();

    if(nodes != null)
    {
      for(int i = 0; i < nodes.getLength(); i++)
      {
	Node node = nodes.item(i);
	String nodeName = node.getNodeName();
	
	if (XMLUtils.isCommentName (nodeName))
	{
	  continue;
	}

	// Only config-property children are used; other children are ignored without error.
	if(nodeName.equals("config-property"))
	{
	  String name = XMLUtils.getAttribute(node, "name");

	  // A property element without a name attribute is skipped.
	  if(name != null)
	  {
	    ConfigurationProperty prop = findConfigurationProperty(name);

	    if(prop == null)
	    {
	      // The lookup is by exact name. An unknown name stops processing here, but values already
	      // loaded from earlier children stay applied.
	      throw new InstantiationException("No such config-property in resourceadapter '" + this.getName() + "': '" + name + '\'');
	    }

	    prop.loadRuntimeValue(node);
	  }
	}
      }
    }
  }

  /**
   * No duplicate check, unlike ConnectorArchive.addResourceAdapter; with two properties of the
   * same name, lookups and runtime values reach only the first.
   */
  public void addConfigurationProperty(final ConfigurationProperty property)
  {
    if(configurationProperties == null)
    {
      configurationProperties = new ArrayList();
    }
 
    configurationProperties.add(property);

    firePropertyChange("configurationProperties", 
		       null,
		       property);
  }
  
  // transaction support codes: 1 = none, 2 = local, 3 = XA
  public void parseTransactionSupport(final String value)
    throws InstantiationException
  {
    // Only NoTransaction is matched ignoring case; the other two values must match exactly.
    if(value.equalsIgnoreCase("NoTransaction"))
    {
      transactionSupport = 1;
    }
    else if(value.equals("LocalTransaction"))
    {
      transactionSupport = 2;
    }
    else if(value.equals("XATransaction"))
    {
      transactionSupport = 3;
    }
    else
    {
      throw new InstantiationException("Invalid transaction-support value: '" + value + "'");
    }    
  }

  public void writeXml (PrintWriter out, String tabs)  
    throws IOException
  {
    out.println (tabs + "<resourceadapter>");

    out.println (tabs + "\t<managedconnectionfactory-class>" + XMLUtils.escapeXml (managedConnectionFactoryClass) + "</managedconnectionfactory-class>");
    out.println (tabs + "\t<connectionfactory-interface>" + XMLUtils.escapeXml (connectionFactoryInterface) + "</connectionfactory-interface>");
    out.println (tabs + "\t<connectionfactory-impl-class>" + XMLUtils.escapeXml (connectionFactoryImplementationClass) + "</connectionfactory-impl-class>");
    out.println (tabs + "\t<connection-interface>" + XMLUtils.escapeXml (connectionInterface) + "</connection-interface>");
    out.println (tabs + "\t<connection-impl-class>" + XMLUtils.escapeXml (connectionImplementationClass) + "</connection-impl-class>");

    // The numeric code is turned back into its text, so codes other than 2 or 3 are written as
    // NoTransaction.
    out.println (tabs + "\t<transaction-support>" + transactionSupportToString (transactionSupport) + "</transaction-support>");

    out.println (tabs + "<reauthentication-support>" + reauthenticationSupport + "</reauthentication-support>");

    if (securityPermissions != null)
      XMLUtils.writeElements (securityPermissions, out, tabs + '\t');
    
    if (configurationProperties != null)
      XMLUtils.writeElements (configurationProperties, out, tabs + '\t');
    
    out.println (tabs + "</resourceadapter>");
  }

  /**
   * Examples: 2 gives "LocalTransaction", 3 gives "XATransaction", and 1, 0 or any other code
   * gives "NoTransaction".
   */
  public static String transactionSupportToString (final int support)
  {
    if (support == 2)
      return "LocalTransaction";

    if (support == 3)
      return "XATransaction";

    return "NoTransaction";
  }


  public Subject getCaller()
  {
    return caller;
  }

  public String getManagedConnectionFactoryClass()
  {
    return managedConnectionFactoryClass;
  }

  public String getConnectionFactoryImplementationClass()
  {
    return connectionFactoryImplementationClass;
  }

  public String getConnectionFactoryInterface()
  {
    return connectionFactoryInterface;
  }

  public String getConnectionInterface()
  {
    return connectionInterface;
  }

  public String getConnectionImplementationClass()
  {
    return connectionImplementationClass;
  }

  public boolean equals(final Object other)
  {
    if(other instanceof ResourceAdapter)
    {
      // Equality depends only on the name, which the descriptor constructor sets to the managed
      // connection factory class, so two adapters with the same class are equal.
      return ((ResourceAdapter)other).getName().equals(this.getName());
    }

    return false;
  }

  public void setManagedConnectionFactoryClass(String value)
  {
    managedConnectionFactoryClass = value;
  }

  public void setConnectionFactoryImplementationClass(String value)
  {
    connectionFactoryImplementationClass = value;
  }

  public void setConnectionFactoryInterface(String value)
  {
    connectionFactoryInterface = value;
  }

  public void setConnectionInterface(String value)
  {
    connectionInterface = value;
  }

  public void setConnectionImplementationClass(String value)
  {
    connectionImplementationClass = value;
  }

  public int getTransactionSupport()
  {
    return transactionSupport;
  }

  public List getConfigurationProperties()
  {
    if(configurationProperties == null)
    {
      return Collections.EMPTY_LIST;
    }
    else
    {
      return configurationProperties;
    }
  }

  public void removeConfigurationProperty(final int index)
  {
    configurationProperties.remove(index);
  }

  public void setReauthenticationSupport(boolean value)
  {
    this.reauthenticationSupport = value;
  }

  public void addSecurityPermission(SecurityPermissionXml perm)
  {
    if(securityPermissions == null)
    {
      securityPermissions = new ArrayList();
    }

    securityPermissions.add(perm);

    firePropertyChange ("securityPermissions", null, perm);
  }

  public void writeDeployment(final PrintWriter out, String tabs)
  {
    // The location attribute comes from resolveLocation, so it is filled even when no deployment
    // file was applied.
    out.println(tabs + "<resource-adapter-deployment name=\"" + XMLUtils.escapeXml(this.getName()) + "\" location=\"" + XMLUtils.escapeXml(this.resolveLocation()) + "\">");

    if(configurationProperties != null)
    {
      for(int i = 0; i < configurationProperties.size(); i++)
      {
	ConfigurationProperty prop = (ConfigurationProperty)configurationProperties.get(i);
	// Each property decides whether to write anything, so only changed runtime values appear.
	prop.writeOverride(out, tabs + '\t');
      }
    }

    out.println(tabs + "</resource-adapter-deployment>");
  }

  public ConfigurationProperty findConfigurationProperty(final String name)
  {
    if(configurationProperties != null)
    {
      for(int i = 0; i < configurationProperties.size(); i++)
      {
	ConfigurationProperty prop = (ConfigurationProperty)configurationProperties.get(i);
	// Names are compared exactly and case-sensitively, and the first match wins.
	if(prop.getName().equals(name))
	{
	  return prop;
	}
      }
    }

    return null;
  }

  /**
   * Resolution order is the explicit location, then the archive's default location, then the
   * adapter name. Example: with no location attribute and an archive default of "jca/x", the
   * result is "jca/x"; with no archive it is the name.
   */
  public String resolveLocation()
  {
    if(this.location == null)
    {
      if((this.archive != null) && (this.archive.getDefaultLocation() != null))
      {
	return this.archive.getDefaultLocation();
      }

      return this.getName();
    }
    else
    {
      return this.location;
    }
  }
 
  private final void initDefaults()
  {
    this.transactionSupport = 1;
  }

  public ResourceAdapter (final ConnectorArchive archive, 
			  final Node topNode)
    throws InstantiationException
  {
    super ();
    // Defaults are set before parsing so a transaction-support element can override them.
    initDefaults();

    this.archive = archive;

    NodeList nodes = topNode.getChildNodes ();
    if (nodes != null)
      for (int i = 0; i < nodes.getLength (); i++)
      {
	Node node = nodes.item (i);
	String nodeName = node.getNodeName ();
	if (XMLUtils.isCommentName (nodeName))
	  continue;

	// Unlike ConfigurationProperty and ConnectorArchive parsing, unrecognised children here are
	// skipped without an error.
	String nodeValue = XMLUtils.getStringValue (node);
	
	if (nodeName.equals ("managedconnectionfactory-class"))
	  managedConnectionFactoryClass  = nodeValue;
	else if (nodeName.equals ("connectionfactory-interface"))
	  connectionFactoryInterface = nodeValue;
	else if (nodeName.equals ("connectionfactory-impl-class"))
	  connectionFactoryImplementationClass = nodeValue;
	else if (nodeName.equals ("connection-interface"))
	  connectionInterface = nodeValue;
	else if (nodeName.equals ("connection-impl-class"))
	  connectionImplementationClass = nodeValue;
	else if(nodeName.equals("transaction-support"))
	{
	  parseTransactionSupport(nodeValue);
	}
 	else if(nodeName.equals("config-property"))
	{
	  addConfigurationProperty(new ConfigurationProperty(node));
	}
	else if(nodeName.equals("reauthentication-support"))
	{
	  // Only the exact lowercase "true" enables it, unlike the case-insensitive license-required
	  // check in ConnectorArchive.
	  setReauthenticationSupport("true".equals(nodeValue));
	}
	else if(nodeName.equals("security-permission"))
	{
	  addSecurityPermission(new SecurityPermissionXml(node));
	}
      }

    //-- required parsing
    if (managedConnectionFactoryClass == null)
    {
      throw new InstantiationException ("resourceadapter tag with missing managedconnectionfactory-class subtag");
    }

    // This name is the key that ConnectorArchive uses to keep adapters unique and to match
    // deployment entries.
    this.setName(managedConnectionFactoryClass);
  }

  public ResourceAdapter (String name)
  {
    super ();
    initDefaults();
    // The given name serves as both the managed connection factory class and the adapter name,
    // matching what the descriptor constructor produces.
    managedConnectionFactoryClass = name;
    setName(name);
  }

}
