/*
 * Holds the description of one resource adapter: the factory class, interface and implementation
 * class names, a transaction level, a reauthentication flag, and lists of config properties and
 * security permissions. It is filled from a resourceadapter XML element or from just a factory
 * class name, and both ways the factory class becomes the describable's class name. writeXml
 * writes the same tags back out. writeDeploymentXml and readConfigProperties handle only
 * per-deployment overrides of properties that already exist. Adding to either list fires a
 * property-change event.
 */
package com.dorbevel;

import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceAdapterConfig extends AbstractDescribable implements XmlWritable {
  private String managedConnectionFactoryClass;
  private String connectionFactoryInterface;
  private String connectionFactoryImplClass;
  private String connectionInterface;
  private String connectionImplClass;
  /**
   * Encoded as 0 for no_transaction, 1 for local_transaction and 2 for xa_transaction; it stays 0
   * unless a recognised name is set.
   */
  private int transactionSupport;
  private boolean reauthenticationSupport;
  /**
   * Both lists stay null until their first add, so readers go through getConfigProperties or null
   * checks.
   */
  private List configProperties;
  private List securityPermissions;
  private Subject subject;
  private String jndiName;
  
  public void setManagedConnectionFactoryClass(String managedConnectionFactoryClass) {
        this.managedConnectionFactoryClass = managedConnectionFactoryClass;
  }

  /**
   * Falls back to the describable name when jndiName is null; the binder binds the adapter under
   * whatever this returns.
   */
  public String getJndiName() {
    if (jndiName == null) {
      return getName();
    } else {
      return jndiName;
    }
  }

  public String getConnectionFactoryImplClass() {
    return connectionFactoryImplClass;
  }

  /**
   * The index must be valid for the current list; before any property has been added the list is
   * null and this throws NullPointerException.
   */
  public void removeConfigProperty(int index) {
    configProperties.remove(index);
  }

  /**
   * Reads each child element by tag name. Unknown tags are ignored and a repeated scalar tag keeps
   * its last value, while repeated config-property or security-permission tags accumulate in
   * document order.
   */
  public ResourceAdapterConfig(Node xmlConfigNode) throws InstantiationException {
    NodeList list = xmlConfigNode.getChildNodes();
    if (list != null) {
      for (int j = 0; j < list.getLength(); j++) {
        Node subNode = list.item(j);
        String tagName = subNode.getNodeName();
        if (XMLUtils.isIgnorableNodeName(tagName))
          continue;
        String stringData = XMLUtils.getStringValue(subNode);

        if (tagName.equals("managedconnectionfactory-class")) {
          managedConnectionFactoryClass = stringData;
        } else if (tagName.equals("connectionfactory-interface")) {
          connectionFactoryInterface = stringData;
        } else if (tagName.equals("connectionfactory-impl-class")) {
          connectionFactoryImplClass = stringData;
        } else if (tagName.equals("connection-interface")) {
          connectionInterface = stringData;
        } else if (tagName.equals("connection-impl-class")) {
          connectionImplClass = stringData;
        } else if (tagName.equals("transaction-support")) {
          setTransactionSupport(stringData);
        } else if (tagName.equals("config-property")) {
          addConfigProperty(new ConfigPropertyDescriptor(subNode));
        } else if (tagName.equals("reauthentication-support")) {
          // Only the exact text true enables reauthentication; True or yes leave it false.
          setReauthenticationSupport("true".equals(stringData));
        } else if (tagName.equals("security-permission")) {
          addSecurityPermission(new SecurityPermissionDescriptor(subNode));

        }
      }
    }

    // The factory class is the only required child, since it also becomes the class name below.
    if (managedConnectionFactoryClass == null) {
      throw new InstantiationException("resourceadapter tag with missing managedconnectionfactory-class subtag");
    }

    this.setClassName(managedConnectionFactoryClass);

  }

  public ResourceAdapterConfig(String managedConnectionFactoryClass) {
    this.managedConnectionFactoryClass = managedConnectionFactoryClass;
    this.setClassName(managedConnectionFactoryClass);
  }

  public void setReauthenticationSupport(boolean reauthenticationSupport) {
    this.reauthenticationSupport = reauthenticationSupport;
  }

  public void setConnectionImplClass(String connectionImplClass) {
    this.connectionImplClass = connectionImplClass;
  }

  /**
   * Before any property exists this returns a shared immutable empty list, so new properties must
   * go through addConfigProperty rather than onto the returned list.
   */
  public List getConfigProperties() {
    if (configProperties == null) {
      return Collections.EMPTY_LIST;
    } else {
      return configProperties;
    }
  }

  public String getConnectionInterface() {
    return connectionInterface;
  }

  /**
   * Creates the list lazily and fires a change event with a null old value and the added
   * descriptor as the new value.
   */
  public void addConfigProperty(ConfigPropertyDescriptor p) {
    if (configProperties == null) {
      configProperties = new ArrayList();
    }
    configProperties.add(p);
    this.firePropertyChanged("configurationProperties", null, p);

  }

  public void setConnectionInterface(String connectionInterface) {
    this.connectionInterface = connectionInterface;
  }

  public void addSecurityPermission(SecurityPermissionDescriptor p) {
    if (securityPermissions == null) {
      securityPermissions = new ArrayList();
    }
    securityPermissions.add(p);
    this.firePropertyChanged("securityPermissions", null, p);

  }

  /**
   * Two configs are equal when their describable names match, whatever their classes or
   * properties; the other config's name must not be null.
   */
  public boolean equals(Object other) {
    if (other instanceof ResourceAdapterConfig) {
      return
        ((ResourceAdapterConfig) other).getName().
          equals(this.getName());
    } else {
      return false;
    }
  }
  public void setConnectionFactoryImplClass(String connectionFactoryImplClass) {
    this.connectionFactoryImplClass = connectionFactoryImplClass;
  }

  /**
   * Only no_transaction is matched ignoring case; the other two names must be lower case, and an
   * unrecognised string leaves the level unchanged. A null argument throws NullPointerException.
   */
  public void setTransactionSupport(String s) {
    if (s.equalsIgnoreCase("no_transaction")) {
      transactionSupport = 0;
    } else if (s.equals("local_transaction")) {
      transactionSupport = 1;
    } else if (s.equals("xa_transaction")) {
      transactionSupport = 2;
    }
  }

  public int getTransactionSupport() {
    return transactionSupport;
  }

  /**
   * Inverse of setTransactionSupport; any code other than 1 or 2 maps to no_transaction, so 5
   * prints no_transaction.
   */
  public static String transactionSupportName(int ts) {
    if (ts == 1) {
      return "local_transaction";
    } else if (ts == 2) {
      return "xa_transaction";
    }
    return "no_transaction";
  }

  public String getConnectionFactoryInterface() {
    return connectionFactoryInterface;
  }

  public Subject getSubject() {
    return subject;
  }

  public void setConnectionFactoryInterface(String connectionFactoryInterface) {
    this.connectionFactoryInterface = connectionFactoryInterface;
  }

  /**
   * Linear search that returns the first property with an equal name, or null when there is no
   * match or no list.
   */
  public ConfigPropertyDescriptor getConfigProperty(String name) {
    if (configProperties != null) {
      for (int i = 0; i < configProperties.size(); i++) {
        ConfigPropertyDescriptor cpd = (ConfigPropertyDescriptor) configProperties.get(i);
        if (cpd.getName().equals(name)) {
          return cpd;
        }
      }
    } else {
      return null;
    }
    return null;

  }

  /**
   * Writes the same tag names the XML constructor accepts, so its output can be read back;
   * security permissions and config properties follow the scalar tags.
   */
  public void writeXml(PrintWriter out, String indent) throws IOException {
    out.println(indent + "<resourceadapter>");
    out.println(indent + "\t<managedconnectionfactory-class>" + XMLUtils.encode(managedConnectionFactoryClass) + "</managedconnectionfactory-class>");
    out.println(indent + "\t<connectionfactory-interface>" + XMLUtils.encode(connectionFactoryInterface) + "</connectionfactory-interface>");
    out.println(indent + "\t<connectionfactory-impl-class>" + XMLUtils.encode(connectionFactoryImplClass) + "</connectionfactory-impl-class>");
    out.println(indent + "\t<connection-interface>" + XMLUtils.encode(connectionInterface) + "</connection-interface>");
    out.println(indent + "\t<connection-impl-class>" + XMLUtils.encode(connectionImplClass) + "</connection-impl-class>");
    // Writes the name form of the level, e.g. code 2 becomes xa_transaction, which
    // setTransactionSupport maps back to 2.
    out.println(indent + "\t<transaction-support>" + transactionSupportName(transactionSupport) + "</transaction-support>");
    out.println(indent + "<reauthentication-support>" + reauthenticationSupport + "</reauthentication-support>");
    if (securityPermissions != null) {
      XMLUtils.writeList(securityPermissions, out, indent + "\t");
    }
    if (configProperties != null) {
      XMLUtils.writeList(configProperties, out, indent + "\t");
    }
    out.println(indent + "</resourceadapter>");
  }

  /**
   * Writes only the adapter's name and each config property's override, the counterpart of
   * readConfigProperties.
   */
  public void writeDeploymentXml(PrintWriter out, String indent) {
    out.println(indent + "<resource-adapter-deployment name=\"" + XMLUtils.encode(getName()) + "\">");
    if (configProperties != null) {
      for (int i = 0; i < configProperties.size(); i++) {
        ((ConfigPropertyDescriptor) configProperties.get(i)).writeOverride(out, indent + "\t");
      }
    }
    out.println(indent + "</resource-adapter-deployment>");
  }

  /**
   * Applies overrides to properties that are already declared. A config-property child without a
   * name attribute is skipped. A name with no matching descriptor aborts with
   * InstantiationException, possibly after earlier overrides have been applied.
   */
  public void readConfigProperties(Node xmlConfigNode) throws InstantiationException {
    NodeList list = xmlConfigNode.getChildNodes();
    if (list != null) {
      for (int j = 0; j < list.getLength(); j++) {
        Node subNode = list.item(j);
        String tagName = subNode.getNodeName();
        if (XMLUtils.isIgnorableNodeName(tagName))
          continue;
        if (tagName.equals("config-property")) {
          String configPropertyName = XMLUtils.getAttributeValue(subNode, "name");
          if (configPropertyName != null) {
            ConfigPropertyDescriptor descriptor = getConfigProperty(configPropertyName);
            if (descriptor == null) {
              throw new InstantiationException("No such config-property in resourceadapter '" + getName() + "': '" + configPropertyName + "'");
            }
            descriptor.readOverride(subNode);
          }
        }
      }
    }

  }
  public String getManagedConnectionFactoryClass() {
    return managedConnectionFactoryClass;
  }

  public String getConnectionImplClass() {
    return connectionImplClass;
  }
	
}
