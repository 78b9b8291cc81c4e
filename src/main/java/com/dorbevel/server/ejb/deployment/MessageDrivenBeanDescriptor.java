/*
 * Holds the settings of one message-driven bean, read from two XML sources and written back to
 * both. The two-argument constructor reads the standard descriptor element, sending each child to
 * a setter, to parseDestinationElement or to the superclass. Deployment settings arrive as
 * name/value pairs through setDeploymentAttribute or as child elements through parseDeployment.
 * writeXml emits the standard element and writeXml2 the deployment element. Both constructors call
 * initDefaults first, so the unset acknowledge mode (-1) and the cache timeout of 60 are in place
 * before any parsing.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.BeanRegistry;
import com.dorbevel.EjbApplicationModule;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import javax.jms.Session;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageDrivenBeanDescriptor extends BeanDescriptor
{
  private String messageSelector;
  /**
   * Holds a javax.jms.Session acknowledge constant, or -1 until setAcknowledgeMode runs.
   */
  private int acknowledgeMode;
  private String destinationType;
  private boolean durable;
  /**
   * Set by the "destination-location" attribute or by setDestinationLocation, and preferred over
   * every other source in getDestinationLocation.
   */
  private String destinationLocation;
  /**
   * Set only by the "location" attribute; used as the last fallback in getDestinationLocation.
   */
  private String backupDestinationLocation;
  private String connectionFactoryLocation;
  private String durableSubscriptionName;
  private String clientID;
  private int minInstances;
  /**
   * Defaults to 60; -1 stands for "never", and writeXml2 leaves the attribute out while the value
   * is 60.
   */
  private int cacheTimeout;
  
  
  /**
   * Reads destination-type and subscription-durability, matching durability values without regard
   * to case. A missing durability element leaves durable unchanged (false unless set earlier), and
   * any other text throws.
   */
  protected void parseDestinationElement(Node tag)
    throws InstantiationException
  {
    destinationType = XMLUtils.getChildStringValue(tag, "destination-type");
    
    String durstr = XMLUtils.getChildStringValue(tag, "subscription-durability");
    if (durstr != null)
    {
      if (durstr.equalsIgnoreCase("Durable"))
        durable = true;
      else if (durstr.equalsIgnoreCase("NonDurable"))
        durable = false;
      else
        throw new InvalidEJBAssemblyException("Illegal subscription-durability value: " + durstr + ", legal values are Durable and NonDurable", "22.5");
    }
  }
  

  /**
   * Create a home for the bean. MDBs have no homes, so we return null.
   */
  public AbstractEJBHome createHome(EjbApplicationModule app, ClassLoader loader)
  {
    return null;
  }
  
  public void setMessageSelector(String messageSelector)
  {
    this.messageSelector = messageSelector;
  }
  

  /**
   * Accepts only the two modes, ignoring case, so "AUTO-ACKNOWLEDGE" maps to
   * Session.AUTO_ACKNOWLEDGE. A null argument fails at equalsIgnoreCase with a
   * NullPointerException.
   */
  public void setAcknowledgeMode(String acknowledgeMode)
    throws InstantiationException
  {
    if (acknowledgeMode.equalsIgnoreCase("Auto-acknowledge"))
      this.acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
    else if (acknowledgeMode.equalsIgnoreCase("Dups-ok-acknowledge"))
      this.acknowledgeMode = Session.DUPS_OK_ACKNOWLEDGE;
    else
      throw new InvalidEJBAssemblyException("Illegal acknowledge mode: " + acknowledgeMode + " (legal values are 'Auto-acknowledge' and 'Dups-ok-acknowledge')", "22.5");
  }
  
  public int getAcknowledgeMode()
  {
    // The initial -1 maps to AUTO_ACKNOWLEDGE, so callers get auto mode when the descriptor named
    // none.
    return acknowledgeMode <= 0 ? Session.AUTO_ACKNOWLEDGE : acknowledgeMode;
  }
  
  public void writeXml(PrintWriter out, String indent)
    throws IOException
  {
    out.println(indent + "<message-driven>");
    super.writeXml(out, indent);
    // A transactionType of 1 is written as Bean; any other value is written as Container.
    out.println(indent + "\t<transaction-type>" + (transactionType == 1 ? "Bean" : "Container") + "</transaction-type>");
    if (transactionScope != null && transactionScope.equalsIgnoreCase("Local"))
      out.println(indent + "\t<transaction-scope>Local</transaction-scope>");
    if (messageSelector != null)
      out.println(indent + "\t<message-selector>" + XMLUtils.escapeXml(messageSelector) + "</message-selector>");
    // Nothing is written while the mode is still -1, so reading the output back leaves the mode
    // unset again.
    if (acknowledgeMode == Session.AUTO_ACKNOWLEDGE)
      out.println(indent + "\t<acknowledge-mode>Auto-Acknowledge</acknowledge-mode>");
    else if (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE)
      out.println(indent + "\t<acknowledge-mode>Dups-Ok-Acknowledge</acknowledge-mode>");
    
    // The block appears only if a type was given or durability is true; once it is written,
    // subscription-durability is always included.
    if (destinationType != null || durable)
    {
      out.println(indent + "\t<message-driven-destination>");
      
      if (destinationType != null)
        out.println(indent + "\t\t<destination-type>" + XMLUtils.escapeXml(destinationType) + "</destination-type>");
      
      out.println(indent + "\t\t<subscription-durability>" + (durable ? "Durable" : "NonDurable") + "</subscription-durability>");
      
      out.println(indent + "\t</message-driven-destination>");
    }
    
    XMLUtils.writeElements(getTagLibs(),out, indent + '\t');
    if (ejbReferences != null)
    {
      Collections.sort(ejbReferences);
      XMLUtils.writeElements(getLocales(),out, indent + '\t');
    }
    if (securityIdentity != null)
      securityIdentity.writeXml(out, indent + '\t');
    XMLUtils.writeElements(getEjbRefs(),out, indent + '\t');
    XMLUtils.writeElements(getResourceEnvironmentReferences(),out, indent + '\t');
    out.println(indent + "</message-driven>");
  }
  
  /**
   * Names are matched exactly, with case, and unknown names go to the superclass. max-instances
   * and min-instances are assigned directly, so the clamping in setMinInstances and
   * setMaxInstances does not apply here.
   */
  public void setDeploymentAttribute(String name,String value)
    throws InstantiationException
  {
    if (name.equals("max-instances"))
      maxInstances = XMLUtils.parseIntValue("max-instances",value);
    else if (name.equals("min-instances"))
      minInstances = XMLUtils.parseIntValue("min-instances",value);
    else if (name.equals("client-id"))
      setClientID(value);
    else if (name.equals("durable-subscription-name"))
      setDurableSubscriptionName(value);
    else if (name.equals("location"))
    {
      if (ApplicationServer.debug)
        System.out.println( getName6() + ".setDestinationLocation B: " + value );
      
      // Only fills the fallback; a destination-location value still takes precedence when the
      // location is resolved.
      backupDestinationLocation = value;
      if (ApplicationServer.debug && (value.equals("jms_ee_mdb_xa_MDB_QUEUE_CMT")))
        new InternalError("boo").printStackTrace(ApplicationServer.getErrorStream());
    }
    else if (name.equals("cache-timeout"))
    {
      // "never" is stored as -1; writeXml2 turns any negative value back into "never".
      if (value.equalsIgnoreCase("never"))
        cacheTimeout = -1;
      else try
      {
        // Negative numbers are accepted, so "-5" is stored and later written back as "never".
        cacheTimeout = Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        throw new InstantiationException("Invalid cache-timoeout value: '" + value + "', must be numeric or 'never'");
      }
    }
    else if (name.equals("destination-location"))
    {
      if (ApplicationServer.debug)
        System.out.println( getName6() + ".setDestinationLocation A: " + value );
      
      destinationLocation = value;
      if (ApplicationServer.debug && (value.equals("jms_ee_mdb_xa_MDB_QUEUE_CMT")))
        new InternalError("boo").printStackTrace(ApplicationServer.getErrorStream());
    }
    else if (name.equals("connection-factory-location"))
    {
      connectionFactoryLocation = value;
    }
    else
      super.setDeploymentAttribute(name,value);
  }
  
  /**
   * After the superclass pass, every non-comment child must be accepted by parseMappingElement, or
   * parsing stops with an exception. A null child list is skipped.
   */
  public void parseDeployment(Node ejbjar)
    throws InstantiationException
  {
    super.parseDeployment(ejbjar);
    NodeList nl = ejbjar.getChildNodes();
    
    if (nl != null)
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node child = nl.item(i);
        String nodeName = child.getNodeName();
        
        if (XMLUtils.isCommentName(nodeName))
          continue;
        
        if (!super.parseMappingElement(child))
          throw new InstantiationException("Unknown message-driven-deployment tag: " + nodeName);
      }
  }

  
  public void writeXml2(PrintWriter out, String indent)
    throws IOException
  {
    out.print(indent + "<message-driven-deployment name=\"" + XMLUtils.escapeXml(getName6()) + '\"');
    
    // Writes the resolved location, which can come from the jms/MDB_QUEUE reference or the
    // "location" fallback, so a reread stores it as destination-location.
    if (getDestinationLocation() != null)
        out.print(" destination-location=\"" + XMLUtils.escapeXml(getDestinationLocation()) + '\"');
    
    if (connectionFactoryLocation != null)
      out.print(" connection-factory-location=\"" + XMLUtils.escapeXml(connectionFactoryLocation) + '\"');

    // Values of zero or less are left out, and so are read back as the field default.
    if (maxInstances > 0)
      out.print(" max-instances=\"" + maxInstances + '\"');

    if (minInstances > 0)
      out.print(" min-instances=\"" + minInstances + '\"');

    // With -1 the output is cache-timeout="never"; with 120 it is "120"; the default 60 writes
    // nothing.
    if (cacheTimeout != 60)
    {
      if (cacheTimeout < 0)
        out.print(" cache-timeout=\"never\"");
      else
        out.print(" cache-timeout=\"" + cacheTimeout + '\"');
    }
    
    // The subscription name is written only for durable subscriptions, even when a name is set.
    if (durable && durableSubscriptionName != null)
      out.print(" durable-subscription-name=\"" + XMLUtils.escapeXml(durableSubscriptionName)+ '\"');

    if (clientID != null)
      out.print(" client-id=\"" + XMLUtils.escapeXml(clientID) + '\"');
    
    
    // When there is nothing nested, the element closes itself; otherwise the superclass writes the
    // children between the tags.
    if ((ejbReferences == null || ejbReferences.isEmpty()) &&
        (environmentEntries == null || environmentEntries.isEmpty()) &&
        (resourceReferences == null || resourceReferences.isEmpty()) &&
        securityIdentity == null &&
        (resourceEnvironmentReferences == null || resourceEnvironmentReferences.isEmpty()))
    {
      out.println(" />");
    }
    else
    {
      out.println(">");
      super.writeXml2(out, indent);
      out.println(indent + "</message-driven-deployment>");
    }    
  }

  public String getDestinationType()
  {
    return destinationType;
  }
  
  /**
   * The location is resolved in this order: the destinationLocation field, then the non-null
   * location of the resource environment reference "jms/MDB_QUEUE", then
   * backupDestinationLocation. For example, with the field null and no such reference, the
   * "location" value is returned.
   */
  public String getDestinationLocation()
  {
    if (ApplicationServer.debug)
      System.out.println( getName6() + ".getDestinationLocation A: " + destinationLocation );
    
    if (destinationLocation==null)
    {
      ResourceEnvironmentReference res = findResourceEnvironmentReference("jms/MDB_QUEUE");
      if (res!=null)
      {
        if (res.getLocation()!=null)
        {
          if (ApplicationServer.debug)
            System.out.println( getName6() + ".getDestinationLocation B: " + res.getLocation() );
          
          return res.getLocation();
        }
      }
    }
    
    if (ApplicationServer.debug)
      System.out.println( getName6() + ".getDestinationLocation C: " + backupDestinationLocation + ", " + destinationLocation );

    return destinationLocation == null? backupDestinationLocation: destinationLocation;
  }
  
  public String getConnectionFactoryLocation()
  {
    return connectionFactoryLocation;
  }
  
  public String getMessageSelector()
  {
    return messageSelector;
  }
  
  public boolean isDurable()
  {
    return durable;
  }
  
  /**
   * Raises a positive maximum that is below the new minimum. With max 5, setMinInstances(8) makes
   * max 8. A maximum of zero or less is not changed.
   */
  public void setMinInstances(int min)
  {
    minInstances = min;
    if (maxInstances < minInstances && maxInstances > 0)
      maxInstances = minInstances;
  }
  
  public void setCacheTimeout(int to)
  {
    cacheTimeout = to;
  }
  
  
  /**
   * Shared by all instances and filled lazily on the first loadEjbClass call.
   */
  static Class messageDrivenBeanArrayClass;
  
  public void loadEjbClass(BeanRegistry registry)
    throws InstantiationException
  {
    super.loadEjbClass( registry);
    Class iface = messageDrivenBeanArrayClass;
    if (iface == null)
    {
      // Looks up the array type by its binary name, and the false flag makes classForName return
      // its component type, the MessageDrivenBean interface.
      iface = classForName("[Ljavax.ejb.MessageDrivenBean;", false);
      messageDrivenBeanArrayClass = iface;
    }
    
    // The bean class must implement MessageDrivenBean, or loading fails with an assembly
    // exception.
    if (!iface.isAssignableFrom(ejbClass))
      throw new InvalidEJBAssemblyException(ejbClass.getName() + " does not implement javax.ejb.MessageDrivenBean", "15.7.2");
  }
  
  public int getCacheTimeout()
  {
    return cacheTimeout;  
  }
  
  public int getMinInstances()
  {
    return minInstances;  
  }
  
  /**
   * Lowers the minimum when a positive maximum is below it. With min 8, setMaxInstances(5) makes
   * min 5.
   */
  public void setMaxInstances(int max)
  {
    maxInstances = max;
    if (maxInstances > 0 && minInstances > maxInstances)
      minInstances = maxInstances;
  }  
  
  public void setDestinationLocation(String loc)
  {
    if (ApplicationServer.debug)
      System.out.println( getName6() + ".setDestinationLocation C: " + loc );

    destinationLocation = loc;  
  }
  
  public void setConnectionFactoryLocation(String loc)
  {
    connectionFactoryLocation = loc;  
  }  
  
  public void setClientID(String cid)
  {
    clientID = cid;
  }
  
  public void setDurableSubscriptionName(String subname)
  {
    durableSubscriptionName = subname;
  }
  
  
  public String getClientID()
  {
    return clientID;
  }
  
  /**
   * Copies only the deployment settings. The selector, acknowledge mode, durability, destination
   * type and the "location" fallback stay as they are.
   */
  public void copySettingsFrom(MessageDrivenBeanDescriptor desc)
  {
    destinationLocation = desc.destinationLocation;
    connectionFactoryLocation = desc.connectionFactoryLocation;
    cacheTimeout = desc.cacheTimeout;
    minInstances = desc.minInstances;
    maxInstances = desc.maxInstances;
    clientID = desc.clientID;
    durableSubscriptionName = desc.durableSubscriptionName;
  }
  
  
  /**
   * With array true the named class is returned as is; with false its component type is returned,
   * which is null for a non-array name. A ClassNotFoundException is rethrown as
   * NoClassDefFoundError.
   */
  static Class classForName(String cn,boolean array)
  {
    try
    {
      Class clazz = Class.forName(cn);
      if (!array)
        clazz = clazz.getComponentType();
      return clazz;
    }
    catch (ClassNotFoundException e)
    {
      // Treat it like a linkage error
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
  private final void initDefaults()
  {
    acknowledgeMode = -1;
    cacheTimeout = 60;
  }
  
  public MessageDrivenBeanDescriptor(EJBPackage jar)
  {
    super(jar);
    initDefaults();
  }

  /**
   * Each non-comment child is handled by one branch, and an unknown tag throws. ejb-name is read
   * through parseDescriptorElement, and the check at the end rejects an element without it.
   */
  public MessageDrivenBeanDescriptor(EJBPackage jar, Node ejbjar)
    throws InstantiationException
  {
    super(jar);
    initDefaults();
    NodeList nl = ejbjar.getChildNodes();
    
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node child = nl.item(i);
      String nodeName = child.getNodeName();
      if (XMLUtils.isCommentName(nodeName))
        continue;
      
      // The text is read for every child, even for nested elements that are handled by parsing the
      // node itself.
      String value = XMLUtils.getStringValue(child);
      
      if (nodeName.equals("message-selector"))
        setMessageSelector(value);
      else if (nodeName.equals("transaction-type"))
        setTransactionType(value);
      else if (nodeName.equals("acknowledge-mode"))
        setAcknowledgeMode(value);
      else if (nodeName.equals("message-driven-destination"))
        parseDestinationElement(child);
      else if (super.parseDescriptorElement(child))
      {
      }
      else
        throw new InvalidEJBAssemblyException("Unknown message-driven subtag: " + nodeName, "22.5");
    }
    
    if (getName6() == null)
      throw new InvalidEJBAssemblyException("message-driven tag with missing ejb-name subtag", "22.5");
  }
}
