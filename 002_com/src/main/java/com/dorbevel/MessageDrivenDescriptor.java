/*
 * Describes one message-driven bean for deployment. The constructor parses the standard
 * message-driven DOM element, while parseDeploymentAttribute and parseAttributes take in
 * server-specific settings such as instance limits, cache timeout and JMS locations. loadBeanClass
 * then checks that the bean class implements javax.ejb.MessageDrivenBean. The same state is
 * written out two ways: writeXml rebuilds the standard element, and writeReferencesXml writes a
 * message-driven-deployment element that carries the server settings as attributes. Fields used
 * here but not declared here, such as maxInstances, transactionType and the reference lists, come
 * from BeanDeployment.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.jms.Session;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Message driven beans configuration for EJB deployment.
 */
public class MessageDrivenDescriptor extends BeanDeployment
{
  private String messageSelector;
  /**
   * The value -1 marks the mode as unset: getAcknowledgeMode then reports AUTO_ACKNOWLEDGE, and
   * writeXml writes no acknowledge-mode element.
   */
  private int acknowledgeMode = -1;

  private String destinationType;
  /**
   * Starts false and changes only when readDestination finds a subscription-durability value.
   */
  private boolean durable;
  private String destinationLocation;
  private String connectionFactoryLocation;
  private String durableSubscriptionName;
  private String clientId;

  private int minInstances;
  /**
   * Defaults to 60, and a negative value stands for 'never'. writeReferencesXml writes the
   * attribute only when the value differs from 60.
   */
  private int cacheTimeout = 60;

  public void setDestinationLocation(String location)
  {
    destinationLocation = location;
  }

  public void setDurableSubscriptionName(String name)
  {
    durableSubscriptionName = name;
  }

  /**
   * Keeps min no greater than a positive max. With min 8, setMaxInstances(5) lowers min to 5. A
   * max of zero or less leaves min as it is.
   */
  public void setMaxInstances(int value)
  {
    maxInstances = value;
    if (maxInstances > 0)
      if (minInstances > value)
	minInstances = value;
  }

  public AbstractEJBHome createEjbHome(EjbModule container, ClassLoader apploader)
  {
    return null;
  }

  /**
   * Looked up once, on first use by loadBeanClass, and then shared by every descriptor because it
   * is static.
   */
  private static Class messageDrivenBeanClass;

  public void loadBeanClass(DeploymentLookup lookup)
    throws InstantiationException
  {
    // super.loadBeanClass must run first because it sets beanClass, which the assignability check
    // below reads.
    super.loadBeanClass(lookup);

    if (messageDrivenBeanClass == null)
      messageDrivenBeanClass = classForName("javax.ejb.MessageDrivenBean");

    if (messageDrivenBeanClass.isAssignableFrom(beanClass))
      return;

    throw new InvalidEJBAssemblyException(beanClass.getName() +
                                          " does not implement javax.ejb.MessageDrivenBean",
                                          "15.7.2");
  }

  public void setClientId(String id)
  {
    clientId = id;
  }

  public String getClientId()
  {
    return clientId;
  }

  public MessageDrivenDescriptor(EjbJarDescriptor descriptor)
  {
    super(descriptor);
  }

  /**
   * Reads a message-driven element. Each non-ignorable child is dispatched on its tag name, tags
   * not handled here go to super.parseElement, and a tag refused there too is an assembly error.
   * The name check runs after the loop because ejb-name may appear in any position among the
   * children.
   */
  public MessageDrivenDescriptor(EjbJarDescriptor descriptor, Node node)
    throws InstantiationException
  {
    super(descriptor);

    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      org.w3c.dom.Node ejbNode = children.item(i);

      String ejbTag = ejbNode.getNodeName();

      if (XMLUtils.isIgnorable(ejbTag))
        continue;

      // The text is read for every child, even message-driven-destination, which is then parsed
      // from the node itself.
      String string = XMLUtils.getStringValue(ejbNode);

      if (ejbTag.equals("message-selector"))
	setMessageSelector(string);
      else if (ejbTag.equals("transaction-type"))
	setTransactionType(string);
      else if (ejbTag.equals("acknowledge-mode"))
        setAcknowledgeMode(string);
      else if (ejbTag.equals("message-driven-destination"))
        readDestination(ejbNode);
      else if (! super.parseElement(ejbNode))
        throw new
          InvalidEJBAssemblyException("Unknown message-driven subtag: " + ejbTag,
                                      "22.5");
    }

    if (getName() == null)
      throw new InvalidEJBAssemblyException("message-driven tag with missing ejb-name subtag",
                                            "22.5");
  }

  /**
   * Matching ignores case, so 'AUTO-ACKNOWLEDGE' is accepted. Any other text, Client-acknowledge
   * included, is rejected as an assembly error.
   */
  public void setAcknowledgeMode(String mode)
    throws InstantiationException
  {
    if (mode.equalsIgnoreCase("Auto-acknowledge"))
      acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
    else if (mode.equalsIgnoreCase("Dups-ok-acknowledge"))
      acknowledgeMode = Session.DUPS_OK_ACKNOWLEDGE;
    else
      throw new
        InvalidEJBAssemblyException("Illegal acknowledge mode: " + mode +
				    " (legal values are 'Auto-acknowledge' and 'Dups-ok-acknowledge')",
                                    "22.5");
  }

  public int getAcknowledgeMode()
  {
    if (acknowledgeMode <= 0)
      return Session.AUTO_ACKNOWLEDGE;
    else
      return acknowledgeMode;
  }

  /**
   * Copies only the deployment-level settings. The selector, acknowledge mode, destination type
   * and durability of this descriptor are left as they are.
   */
  public void copyFrom(MessageDrivenDescriptor from)
  {
    destinationLocation = from.destinationLocation;
    connectionFactoryLocation = from.connectionFactoryLocation;
    cacheTimeout = from.cacheTimeout;
    minInstances = from.minInstances;
    maxInstances = from.maxInstances;
    clientId = from.clientId;
    durableSubscriptionName = from.durableSubscriptionName;
  }

  public String getConnectionFactoryLocation()
  {
    return connectionFactoryLocation;
  }

  public void setConnectionFactoryLocation(String value)
  {
    connectionFactoryLocation= value;
  }

  public void setCacheTimeout(int value)
  {
    cacheTimeout = value;
  }

  public int getCacheTimeout()
  {
    return cacheTimeout;
  }

  public void setMessageSelector(String selector)
  {
    messageSelector = selector;
  }

  public String getMessageSelector()
  {
    return messageSelector;
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
   * catch.
   */
  private static Class classForName(String classname)
  {
    try {
      return Class.forName(classname);
    } catch (java.lang.ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * destinationType takes whatever getChildValue returns. durable changes only when
   * subscription-durability has a value, which is matched ignoring case.
   */
  protected void readDestination(org.w3c.dom.Node node)
    throws InstantiationException
  {
    destinationType = XMLUtils.getChildValue(node, "destination-type");
    String durability = XMLUtils.getChildValue(node, "subscription-durability");

    if (durability != null) {
      if (durability.equalsIgnoreCase("Durable"))
	durable = true;
      else if (durability.equalsIgnoreCase("NonDurable"))
	durable = false;
      else
        throw new
          InvalidEJBAssemblyException("Illegal subscription-durability value: " +
                                      durability + ", legal values are Durable " +
                                      "and NonDurable",
                                      "22.5");
    }
  }

  public String getDestinationType()
  {
    return destinationType;
  }

  /**
   * Raises a positive max that is now too small: with max 5, setMinInstances(8) makes max 8. A max
   * of zero or less stays unchanged.
   */
  public void setMinInstances(int value)
  {
    minInstances = value;
    if (maxInstances < minInstances)
      if (maxInstances> 0)
	maxInstances = minInstances;
  }

  public int getMinInstances()
  {
    return minInstances;
  }

  // parse deployment descriptor

  public void parseDeploymentAttribute(String ejbTag, String string)
    throws InstantiationException
  {
    // max-instances and min-instances are assigned directly here, so the clamping in
    // setMaxInstances and setMinInstances does not apply to parsed values.
    if (ejbTag.equals("max-instances"))
      maxInstances = XMLUtils.parseIntValue("max-instances", string);
    else if (ejbTag.equals("min-instances"))
      minInstances = XMLUtils.parseIntValue("min-instances", string);
    else if (ejbTag.equals("client-id"))
      setClientId(string);
    else if (ejbTag.equals("durable-subscription-name"))
      setDurableSubscriptionName(string);
    else if (ejbTag.equals("location")) {
      // location fills destinationLocation only when nothing has set it yet. destination-location,
      // below, overwrites it whatever the order.
      if (destinationLocation == null)
	setDestinationLocation(string);
    } else if (ejbTag.equals("cache-timeout")) {
      // 'never' in any case is stored as -1. Any other text must parse as an int, and a parse
      // failure becomes an InstantiationException.
      if (string.equalsIgnoreCase("never"))
	cacheTimeout = -1;
      else {
	try {
	  cacheTimeout = Integer.parseInt(string);
	} catch (NumberFormatException ex) {
          throw new
            InstantiationException("Invalid cache-timoeout value: '" + string +
				   "', must be numeric or 'never'");
	}
      }
    } else if (ejbTag.equals("destination-location"))
      destinationLocation = string;
    else if (ejbTag.equals("connection-factory-location"))
      connectionFactoryLocation = string;
    else
      super.parseDeploymentAttribute(ejbTag, string);
  }

  /**
   * The base class writes the shared elements first, then this class adds the transaction,
   * selector, acknowledge and destination settings, and finally the host, extension, security,
   * realm and resource-env entries.
   */
  public void writeXml(PrintWriter out, String indent)
    throws IOException
  {
    out.println(indent + "<message-driven>");

    super.writeXml(out, indent);

    // A transactionType of 1 is written as Bean, and every other value as Container.
    out.println(indent + "\t<transaction-type>" +
		((transactionType == 1)
                 ? "Bean"
                 : "Container") +
		"</transaction-type>");

    if (transactionScope != null
        && transactionScope.equalsIgnoreCase("Local"))
      out.println(indent + "\t<transaction-scope>Local</transaction-scope>");


    if (messageSelector != null)
      out.println(indent + "\t<message-selector>" + XMLUtils.escapeXml(messageSelector) +
		  "</message-selector>");

    // An unset mode (-1) matches neither branch, so no element is written.
    if (acknowledgeMode == Session.AUTO_ACKNOWLEDGE)
      out.println(indent + "\t<acknowledge-mode>Auto-Acknowledge" +
		  "</acknowledge-mode>");
    else if (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE)
      out.println(indent + "\t<acknowledge-mode>Dups-Ok-Acknowledge" +
		  "</acknowledge-mode>");

    // The block is written when a type is known or the subscription is durable.
    // subscription-durability is always written inside it, so NonDurable appears only next to a
    // destination type.
    if (destinationType != null || durable) {
      out.println(indent + "\t<message-driven-destination>");

      if (destinationType != null)
	out.println(indent + "\t\t<destination-type>" +
		    XMLUtils.escapeXml(destinationType) +
		    "</destination-type>");

      out.println(indent + "\t\t<subscription-durability>" +
		  (durable ? "Durable" : "NonDurable") +
		  "</subscription-durability>");

      out.println(indent + "\t</message-driven-destination>");
    }

    XMLUtils.writeAll(getVirtualHosts(), out, indent + "\t");

    if (ejbReferences != null) {
      Collections.sort(ejbReferences);

      XMLUtils.writeAll(getExtensions(), out, indent + "\t");
    }

    if (securityIdentity != null)
      securityIdentity.writeXml(out, indent + "\t");

    XMLUtils.writeAll(getRealms(), out, indent + "\t");

    XMLUtils.writeAll(getResourceEnvReferences(), out, indent + "\t");

    out.println(indent + "</message-driven>");
  }

  /**
   * Writes each setting as an attribute only when it differs from its default. For example, max
   * 10, min 0 and cacheTimeout 60 give just the name and max-instances="10".
   */
  public void writeReferencesXml(PrintWriter out, String indent)
    throws IOException
  {
    out.print(indent + "<message-driven-deployment name=\"" +
	      XMLUtils.escapeXml(getName()) + '\"');

    if (destinationLocation != null)
      out.print(" destination-location=\"" +
		XMLUtils.escapeXml(destinationLocation) + '\"');

    if (connectionFactoryLocation != null)
      out.print(" connection-factory-location=\"" +
		XMLUtils.escapeXml(connectionFactoryLocation) + '\"');

    if (maxInstances > 0)
      out.print(" max-instances=\"" + maxInstances + '\"');

    if (minInstances > 0)
      out.print(" min-instances=\"" + minInstances + '\"');

    // A negative timeout is written as "never", mirroring how parseDeploymentAttribute reads it.
    if (cacheTimeout != 60)
      if (cacheTimeout < 0)
	out.print(" cache-timeout=\"never\"");
      else
	out.print(" cache-timeout=\"" + cacheTimeout + '\"');

    // The subscription name is written only for a durable subscription, even if a name was set.
    if (durable && durableSubscriptionName != null)
      out.print(" durable-subscription-name=\"" +
		XMLUtils.escapeXml(durableSubscriptionName) + '\"');

    if (clientId != null)
      out.print(" client-id=\"" + XMLUtils.escapeXml(clientId) + '\"');

    // A body is opened, and super.writeReferencesXml called, only when a reference or env-entry
    // list is non-empty or a security identity exists. Otherwise the tag closes itself with />.
    if ((ejbReferences != null && !ejbReferences.isEmpty()) ||
        (envEntries != null && !envEntries.isEmpty()) ||
        (resourceReferences != null && !resourceReferences.isEmpty()) ||
        securityIdentity != null ||
        resourceEnvReferences != null && !resourceEnvReferences.isEmpty()) {
      out.println('>');

      super.writeReferencesXml(out, indent);

      out.println(indent + "</message-driven-deployment>");
    }
    else
      out.println(" />");
  }

  /**
   * After super.parseAttributes, every non-ignorable child must be accepted by super.parseMapping,
   * or parsing fails with the tag name.
   */
  public void parseAttributes(Node ndNode)
    throws InstantiationException
  {
    super.parseAttributes(ndNode);

    NodeList children = ndNode.getChildNodes();
    if (children != null)
      for (int i = 0; i < children.getLength(); i++) {
        Node ndElement = children.item(i);
        String ejbTag = ndElement.getNodeName();

        if (XMLUtils.isIgnorable(ejbTag))
          continue;

        if (! super.parseMapping(ndElement))
          throw new InstantiationException("Unknown message-driven-deployment tag: "
                                           + ejbTag);
      }
  }

  public boolean isDurable() {
    return durable;
  }

  public String getDestinationLocation() {
    return destinationLocation;
  }
}
