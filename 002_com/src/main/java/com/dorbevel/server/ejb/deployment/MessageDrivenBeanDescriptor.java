/*
 * Holds the settings of one message-driven bean and moves them between XML and fields. The
 * constructor reads the standard message-driven element, and `setDeploymentAttribute` and
 * `parseDeployment` read the server's own deployment settings. `writeXml` and `writeDeploymentXml`
 * write each set back out. `getDestinationLocation` resolves the destination in order: the
 * explicit location, then the `jms/MDB_QUEUE` resource environment reference, then the location
 * given by the plain "location" attribute. `validate` adds a check that the bean class implements
 * `javax.ejb.MessageDrivenBean`.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._an;
import com.dorbevel._mm;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.deployment.ResourceEnvironmentReference;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MessageDrivenBeanDescriptor extends BeanDescriptor {
    private String messageSelector;
    /**
     * -1 means no acknowledge-mode was read; `getAcknowledgeMode` reports this as
     * AUTO_ACKNOWLEDGE, and `writeXml` then omits the element.
     */
    private int acknowledgeMode = -1;
    private String destinationType;
    private boolean durable;

    private String destinationLocation;
    /**
     * Filled only by the "location" deployment attribute; `getDestinationLocation` uses it last,
     * after `destinationLocation` and the `jms/MDB_QUEUE` reference.
     */
    private String backupDestinationLocation;
    private String connectionFactoryLocation;

    private String durableSubscriptionName;
    private String clientID;

    private int minInstances;
    /**
     * Seconds by default; -1 stands for "never", and `writeDeploymentXml` leaves out the default
     * of 60.
     */
    private int cacheTimeout = 60;

    /**
     * An absent subscription-durability leaves `durable` unchanged, and an absent destination-type
     * leaves `destinationType` null; the durability match ignores case, so "durable" is accepted.
     */
    protected void readMessageDrivenDestination(Node n) throws InstantiationException {
        destinationType = XMLUtils._jhb(n,"destination-type");

        String durabilityString = XMLUtils._jhb(n,"subscription-durability");
        if (durabilityString != null) {
            if (durabilityString.equalsIgnoreCase("Durable")) {
                durable = true;
            } else if (durabilityString.equalsIgnoreCase("NonDurable")) {
                durable = false;
            } else {
                throw new InvalidEJBAssemblyException("Illegal subscription-durability value: "+durabilityString+", legal values are Durable and NonDurable", "22.5");
            }
        }
    }

    public MessageDrivenBeanDescriptor(EJBPackage ejbPackage) {
        super(ejbPackage);
    }

    /**
     * Each child is first matched against the message-driven tags handled here, then offered to
     * `super._rdc`; a child neither accepts fails the assembly.
     */
    public MessageDrivenBeanDescriptor(EJBPackage ejbPackage, Node node) throws InstantiationException {
        super(ejbPackage);

        NodeList nl = node.getChildNodes();
        for (int i=0; i<nl.getLength(); i++) {
            Node n = nl.item(i);
            String nodeName = n.getNodeName();

            // skip whitespace
            if (XMLUtils._dob(nodeName))
                continue;

            String nodeValue = XMLUtils.getStringValue(n);
            String nodeValueTrimmed = nodeValue;

            if (nodeName.equals("message-selector"))
                setMessageSelector(nodeValue);
            else if (nodeName.equals("transaction-type"))
                _bb(nodeValueTrimmed);
            else if (nodeName.equals("acknowledge-mode"))
                setAcknowledgeMode(nodeValueTrimmed);
            else if (nodeName.equals("message-driven-destination"))
                readMessageDrivenDestination(n);
            else if (!super._rdc(n))
                throw new InvalidEJBAssemblyException("Unknown message-driven subtag: "+nodeName, "22.5");
        }

        // Checked only after all children are read, so the matching subtag may appear in any
        // position.
        if (_av() == null)
            throw new InvalidEJBAssemblyException("message-driven tag with missing ejb-name subtag", "22.5");
    }

    /**
     * No home object is built for this descriptor; callers get null.
     */
    public AbstractEJBHome createEJBHome(_an ejbContext, ClassLoader tcl) {
        return null;
    }

    public void setMessageSelector(String messageSelector) { this.messageSelector = messageSelector; }

    /**
     * Matching ignores case, so "AUTO-ACKNOWLEDGE" gives AUTO_ACKNOWLEDGE (1);
     * "Client-acknowledge" or any other text throws.
     */
    public void setAcknowledgeMode(String acknowledgeMode) throws InstantiationException {
        if (acknowledgeMode.equalsIgnoreCase("Auto-acknowledge"))
            this.acknowledgeMode = javax.jms.Session.AUTO_ACKNOWLEDGE;
        else if (acknowledgeMode.equalsIgnoreCase("Dups-ok-acknowledge"))
            this.acknowledgeMode = javax.jms.Session.DUPS_OK_ACKNOWLEDGE;
        else
            throw new InvalidEJBAssemblyException("Illegal acknowledge mode: "+acknowledgeMode+" (legal values are 'Auto-acknowledge' and 'Dups-ok-acknowledge')", "22.5");
    }

    /**
     * Any value of zero or below, including the unset -1, is reported as AUTO_ACKNOWLEDGE.
     */
    public int getAcknowledgeMode() { return this.acknowledgeMode <= 0 ? javax.jms.Session.AUTO_ACKNOWLEDGE : this.acknowledgeMode; }

    @Override
    public void writeXml(PrintWriter out, String indent) throws IOException {
        out.println(indent+"<message-driven>");

        super.writeXml(out, indent);

        // A `transactionType` of 1 is written as Bean, and every other value as Container.
        out.println(indent+"\t<transaction-type>"+(transactionType == 1 ? "Bean" : "Container")+"</transaction-type>");

        if (transactionScope != null && transactionScope.equalsIgnoreCase("Local"))
            out.println(indent+"\t<transaction-scope>Local</transaction-scope>");

        if (messageSelector != null)
            out.println(indent+"\t<message-selector>"+XMLUtils._fz(messageSelector)+"</message-selector>");

        // 1 and 3 are the JMS AUTO_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE constants; the unset -1
        // writes no element.
        if (acknowledgeMode == 1)
            out.println(indent+"\t<acknowledge-mode>Auto-Acknowledge</acknowledge-mode>");
        else if (acknowledgeMode == 3)
            out.println(indent+"\t<acknowledge-mode>Dups-Ok-Acknowledge</acknowledge-mode>");

        // The block appears if a type is known or the subscription is durable; once written, it
        // always carries the durability, so a non-durable bean with a type writes NonDurable
        // explicitly.
        if (destinationType != null || durable) {
            out.println(indent+"\t<message-driven-destination>");
            if (destinationType != null)
                out.println(indent+"\t\t<destination-type>"+XMLUtils._fz(destinationType)+"</destination-type>");
            out.println(indent+"\t\t<subscription-durability>"+(durable ? "Durable" : "NonDurable")+"</subscription-durability>");
            out.println(indent+"\t</message-driven-destination>");
        }


        XMLUtils._lo(_pg(),out,indent+"\t");

        if (ejbReferences != null) {
            // Sorts the shared list in place before writing, so the descriptor's own reference
            // order changes; elements must be mutually comparable.
            Collections.sort(ejbReferences);
            XMLUtils._lo(_nh(), out, indent+"\t");
        }
        if (securityIdentity != null)
            securityIdentity.writeXml(out, indent+"\t");

        XMLUtils._lo(_mh(), out, indent+"\t");
        XMLUtils._lo(_kzc(), out, indent+"\t");
        out.println(indent+"</message-driven>");
    }

    @Override
    public void setDeploymentAttribute(String name, String value) throws InstantiationException
    {
        // Unrecognised names fall through to the superclass; `max-instances` and `min-instances`
        // assign the fields directly, skipping the clamping in their setters.
        if (name.equals("max-instances"))
            maxInstances = XMLUtils._job("max-instances", value);
        else if (name.equals("min-instances"))
            minInstances = XMLUtils._job("min-instances", value);
        else if (name.equals("client-id"))
            setClientID(value);
        else if (name.equals("durable-subscription-name"))
            setDurableSubscriptionName(value);
        else if (name.equals("location")) {
            if (ApplicationServer._cxb)
                System.out.println(this._av()+".setDestinationLocation B: "+value);
            // "location" fills only the backup field, so a separate "destination-location" still
            // takes precedence whatever order they arrive in.
            this.backupDestinationLocation = value;

            if (ApplicationServer._cxb && value.equals("jms_ee_mdb_xa_MDB_QUEUE_CMT"))
                (new InternalError("boo")).printStackTrace(ApplicationServer._fab());
        } else if (name.equals("cache-timeout")) {
            // "never" (any case) becomes -1; "120" becomes 120; "-5" is also accepted and later
            // written as "never"; "abc" throws.
            if (value.equalsIgnoreCase("never"))
                cacheTimeout = -1;
            else try {
                cacheTimeout = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new InstantiationException("Invalid cache-timoeout value: '"+value+"', must be numeric or 'never'");
            }
        } else if (name.equals("destination-location")) {
            if (ApplicationServer._cxb)
                System.out.println(this._av()+".setDestinationLocation A: "+value);

            this.destinationLocation = value;

            if (ApplicationServer._cxb && value.equals("jms_ee_mdb_xa_MDB_QUEUE_CMT"))
                (new InternalError("boo")).printStackTrace(ApplicationServer._fab());
        } else if (name.equals("connection-factory-location")) {
            this.connectionFactoryLocation = value;
        } else {
            super.setDeploymentAttribute(name, value);
        }
    }

    @Override
    public void parseDeployment(Node node) throws InstantiationException
    {

        // The superclass reads the node first; afterwards every non-whitespace child must be
        // accepted by `super._rec`, or deployment fails.
        super.parseDeployment(node);

        NodeList nl = node.getChildNodes();
        // A node without a child list has nothing more to check.
        if (nl == null) return;

        for (int i=0; i<nl.getLength(); i++) {
            Node n = nl.item(i);
            String nodeName = n.getNodeName();

            // skip whitespace
            if (XMLUtils._dob(nodeName))
                continue;

            else if (!super._rec(n))
                throw new InstantiationException("Unknown message-driven-deployment tag: "+nodeName);
        }
    }

    @Override
    public void writeDeploymentXml(PrintWriter out, String indent) throws IOException {
        // Goes through `getDestinationLocation`, so a location resolved from the `jms/MDB_QUEUE`
        // reference or the backup is written as destination-location.
        out.print(indent+"<message-driven-deployment name=\""+XMLUtils._fz(_av())+"\"");

        if (getDestinationLocation() != null)
            out.print(" destination-location=\""+XMLUtils._fz(getDestinationLocation())+"\"");

        if (this.connectionFactoryLocation != null)
            out.print(" connection-factory-location=\""+XMLUtils._fz(connectionFactoryLocation)+"\"");

        // Zero or negative instance counts are treated as unset and omitted.
        if (maxInstances > 0)
            out.print(" max-instances=\""+maxInstances+"\"");

        if (minInstances > 0)
            out.print(" min-instances=\""+minInstances+"\"");

        // Only non-default timeouts are written; every negative value is written as "never".
        if (cacheTimeout != 60) {
            if (cacheTimeout < 0)
                out.print(" cache-timeout=\"never\"");
            else
                out.print(" cache-timeout=\""+cacheTimeout+"\"");
        }

        // A subscription name is written only for durable beans, so a name set on a non-durable
        // bean is lost on round trip.
        if (durable && durableSubscriptionName != null) {
            out.print(" durable-subscription-name=\""+XMLUtils._fz(durableSubscriptionName)+"\"");
        }

        if (clientID != null)
            out.print(" client-id=\""+XMLUtils._fz(clientID)+"\"");

        // With no references, environment entries or security identity there is no body, so the
        // element closes itself and the superclass writer is skipped.
        if (
            (ejbReferences == null || ejbReferences.isEmpty()) &&
            (environmentEntries == null || environmentEntries.isEmpty()) &&
            (resourceReferences == null || resourceReferences.isEmpty()) &&
            (securityIdentity == null) &&
            (resourceEnvironmentReferences == null || resourceEnvironmentReferences.isEmpty())) {
            out.println(" />");
            return;
        }

        out.println(">");

        super.writeDeploymentXml(out, indent);
        out.println(indent+"</message-driven-deployment>");
    }

    public String getDestinationType() { return destinationType; }

    /**
     * Example: with no explicit location and a `jms/MDB_QUEUE` reference whose `_iz()` is "q1",
     * the result is "q1"; without that reference the backup location is returned, possibly null.
     */
    public String getDestinationLocation() {

        if (ApplicationServer._cxb)
            System.out.println(this._av()+".getDestinationLocation A: "+destinationLocation);

        if (destinationLocation == null) {

            // Fall back to the location of the jms/MDB_QUEUE resource environment reference.

            ResourceEnvironmentReference queueRef = _rfc("jms/MDB_QUEUE");
            // A reference present but without a `_iz()` value counts as absent.
            if (queueRef != null && queueRef._iz() != null) {

                if (ApplicationServer._cxb)
                    System.out.println(this._av()+".getDestinationLocation B: "+queueRef._iz());

                return queueRef._iz();
            }
        }

        if (ApplicationServer._cxb)
            System.out.println(this._av()+".getDestinationLocation C: "+backupDestinationLocation+", "+destinationLocation);

        return destinationLocation == null ? backupDestinationLocation : destinationLocation;
    }

    public String getConnectionFactoryLocation() { return connectionFactoryLocation; }

    public String getMessageSelector() { return messageSelector; }

    public boolean isDurable() { return this.durable; }

    /**
     * Raises a smaller positive maximum to match: max 2, then min 5, gives max 5; a max of 0 or
     * below is left unbounded.
     */
    public void setMinInstances(int minInstances) {
        this.minInstances = minInstances;
        if (maxInstances < minInstances && maxInstances > 0) maxInstances = minInstances;
    }

    public void setCacheTimeout(int timeout) { this.cacheTimeout = timeout; }

    /**
     * Loaded lazily by `validate` and shared across all descriptors.
     */
    static Class messageDrivenBeanClass;

    public void validate(_mm cl) throws InstantiationException {
        super.validate(cl);

        Class c = messageDrivenBeanClass;

        if (c == null) {
            try {
                c = Class.forName("javax.ejb.MessageDrivenBean");
            } catch (ClassNotFoundException e) {
                // A missing EJB API class is turned into an error rather than a checked exception.
                throw new NoClassDefFoundError(e.getMessage());
            }
            messageDrivenBeanClass = c;
        }

        // Passes when `ejbClass` is `MessageDrivenBean` itself or any subtype of it.
        if (c.isAssignableFrom(super.ejbClass)) return;

        throw new InvalidEJBAssemblyException(super.ejbClass.getName()+" does not implement javax.ejb.MessageDrivenBean", "15.7.2");
    }

    public int getCacheTimeout() { return cacheTimeout; }

    public int getMinInstances() { return minInstances; }

    /**
     * Lowers a larger minimum to match: min 5, then max 3, gives min 3; a max of 0 or below leaves
     * the minimum alone.
     */
    public void setMaxInstances(int maxInstances) {
        this.maxInstances = maxInstances;
        if (maxInstances > 0 && minInstances > maxInstances) minInstances = maxInstances;
    }

    public void setDestinationLocation(String location) {

        if (ApplicationServer._cxb)
            System.out.println(this._av()+".setDestinationLocation C: "+location);

        this.destinationLocation = location;
    }

    public void setConnectionFactoryLocation(String location) { this.connectionFactoryLocation = location; }

    public void setClientID(String id) { this.clientID = id; }
    public void setDurableSubscriptionName(String name) { this.durableSubscriptionName = name; }
    public String getClientID() { return this.clientID; }

    /**
     * Copies only deployment-level settings; selector, acknowledge mode, destination type,
     * durability and the backup location keep this descriptor's own values.
     */
    public void copyFrom(MessageDrivenBeanDescriptor desc) {
        this.destinationLocation = desc.destinationLocation;
        this.connectionFactoryLocation = desc.connectionFactoryLocation;
        this.cacheTimeout = desc.cacheTimeout;
        this.minInstances = desc.minInstances;
        this.maxInstances = desc.maxInstances;
        this.clientID = desc.clientID;
        this.durableSubscriptionName = desc.durableSubscriptionName;
    }
}
